// Stand-in for the app's server (part of StubServer): the hot cards.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * The stub server's hot call: the statuses near a point, most liked first, for the swipe
 * cards. Reads the statuses of the core ({@code s.statuses}, with StatusApi's lon/lat and likes).
 * A card is a status the caller can still like: not their own, not one they already like (a like
 * is a toggle, so a right swipe on it would take the like back) and not by a user they blocked.
 */
public class HotApi {
    /** how far from the point (km) a status still counts as near */
    public static final double RADIUS_KM = 50;
    /** cards in one answer */
    public static final int MAX_CARDS = 20;

    private final StubServer s;

    public HotApi(StubServer s) {
        this.s = s;
        s.signedIn("statuses/hot", this::hot);
    }

    private Object hot(StubServer.Call c) {
        double lon = c.getDouble("lon");
        double lat = c.getDouble("lat");
        int me = c.userId();
        Set<Integer> blocked = s.blocks.getOrDefault(me, Collections.<Integer>emptySet());
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject st : s.statuses.values()) {
            int owner = st.get("userId").getAsInt();
            synchronized (st) {
                if (owner != me && !blocked.contains(owner) && !st.getAsJsonArray("likes").contains(new JsonPrimitive(me))
                        && StatusApi.distance(st, lon, lat) <= RADIUS_KM) {
                    list.add(StatusApi.view(st, me));
                }
            }
        }
        list.sort(Comparator.comparingInt((JsonObject st) -> -st.get("praiseCount").getAsInt())
                .thenComparingInt(st -> -st.get("statusesId").getAsInt()));
        JsonArray out = new JsonArray();
        for (JsonObject st : list.subList(0, Math.min(MAX_CARDS, list.size()))) {
            out.add(st);
        }
        return StubServer.ok("totalPage", 1, "statusesList", out);
    }
}
