/*
 * Empty abstract BaseAdapter subtype; subclasses supply all adapter behaviour.
 */
package com.prilabex.once.view.cardview2;

import android.widget.BaseAdapter;

public abstract class BaseCardAdapter extends BaseAdapter {
}
