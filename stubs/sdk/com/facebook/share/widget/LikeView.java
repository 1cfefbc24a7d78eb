// Stand-in for the Facebook Android SDK (an outside sign-in, app-events and like service that can't be had here).
// A plain button that shows "Like"; the like dialog itself is the outside service.
package com.facebook.share.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class LikeView extends Button {

    public enum ObjectType { UNKNOWN, OPEN_GRAPH, PAGE }

    public enum Style { STANDARD, BUTTON, BOX_COUNT }

    public enum AuxiliaryViewPosition { BOTTOM, INLINE, TOP }

    private String objectId;
    private ObjectType objectType;
    private Style style;
    private AuxiliaryViewPosition auxiliaryViewPosition;

    public LikeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Like");
    }

    public void setObjectIdAndType(String objectId, ObjectType objectType) {
        this.objectId = objectId;
        this.objectType = objectType;
    }

    public void setLikeViewStyle(Style style) {
        this.style = style;
    }

    public void setAuxiliaryViewPosition(AuxiliaryViewPosition auxiliaryViewPosition) {
        this.auxiliaryViewPosition = auxiliaryViewPosition;
    }
}
