package com.prilabex.once.view.cardview.view;

import android.widget.BaseAdapter;

/**
 * Base adapter for the card stack views.
 */
public abstract class BaseCardStackAdapter extends BaseAdapter {

}
