/*
 * Subclass of QuickContactBadge that adds no behaviour; its three constructors pass straight to
 * the matching superclass constructors, so it can be built in code or inflated from layout XML.
 */
package org.belrito.mobilelinkcore.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.QuickContactBadge;

public class CustomQuickContactBadge extends QuickContactBadge
{

    public CustomQuickContactBadge(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
    public CustomQuickContactBadge(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CustomQuickContactBadge(Context context)
    {
        super(context);
    }

}
