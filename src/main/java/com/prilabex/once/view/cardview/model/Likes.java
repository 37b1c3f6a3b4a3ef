/*
 * Maps each card like state to a fixed int code and back.
 */
package com.prilabex.once.view.cardview.model;

public class Likes {
    public enum Like {
        None(0),
        Liked(1),
        Disliked(2);

        public final int value;

        private Like(int value) {
            this.value = value;
        }

        public static Like fromValue(int value) {
            for (Like like : values()) {
                if (like.value == value) {
                    return like;
                }
            }
            // Codes other than 0, 1 or 2 return null instead of throwing.
            return null;
        }

    }
}
