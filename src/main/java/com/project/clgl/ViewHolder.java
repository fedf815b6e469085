/*
 * Holds the title text view and image view of one grid item.
 */
package com.project.clgl;

import android.widget.ImageView;
import android.widget.TextView;

class ViewHolder {

    public TextView title;
    public ImageView image;

}
