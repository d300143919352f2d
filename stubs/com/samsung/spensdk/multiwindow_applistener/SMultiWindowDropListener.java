// Stand-in for the Samsung S Pen / multi-window SDK's SMultiWindowDropListener: a drag listener that
// accepts drags and hands a drop to onDrop.
package com.samsung.spensdk.multiwindow_applistener;

import android.view.DragEvent;
import android.view.View;

public abstract class SMultiWindowDropListener implements View.OnDragListener {

    @Override
    public boolean onDrag(View view, DragEvent event) {
        if (event.getAction() == DragEvent.ACTION_DROP) onDrop(event);
        return true;
    }

    public abstract void onDrop(DragEvent event);
}
