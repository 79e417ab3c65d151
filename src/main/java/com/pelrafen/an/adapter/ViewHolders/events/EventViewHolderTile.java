/*
 * Shows one alarm event as a tile with its local time, a translated title and an image. bind fills
 * the text views after the base class stores the event. getImageSize and the two setImage forms
 * let image loading code size and fill the image view, and the whole root view serves as the
 * clickable area for event details.
 */
package com.pelrafen.an.adapter.ViewHolders.events;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.pelrafen.an.App;
import com.pelrafen.an.R;
import com.pelrafen.an.model.AlarmEvent;
import com.pelrafen.an.model.axxonnext.AxxonNextDateTime;
import com.pelrafen.an.util.StringUtils;

public class EventViewHolderTile extends EventsViewHolderBase {

    @BindView(R.id.root)
    View root;

    @BindView(R.id.time)
    TextView time;

    @BindView(R.id.title)
    TextView title;

    @BindView(R.id.ivImage)
    ImageView ivImage;

    public EventViewHolderTile(View itemView) {
        super(itemView);
        // The unbinder is kept in the base class field so the bound views can be released later.
        unbinder = ButterKnife.bind(this, itemView);
    }

    @Override
    public void bind(AlarmEvent item) {
        super.bind(item);
        // The event time is stored in UTC and is shown converted to a local time string.
        time.setText(AxxonNextDateTime.from(item.dateUtc).toLocalTimeString());
        // The title text depends on the kind of server the current client is connected to.
        title.setText(StringUtils.translateAlarmEventTitle(App.getClient().serverKind(), item.title, title.getResources()));
        // This must run after setText, since it hides the title when the new text is blank.
        correctTextViewVisibility(title);
    }

    @Override
    public View getInfoClickableView(){
        return root;
    }

    @Override
    public int getImageSize() {
        // The int pixel size is scaled by 1.5 and rounded: a size_mx of 40 px gives round(60.0) =
        // 60.
        return Math.round(ivImage.getContext().getResources().getDimensionPixelSize(R.dimen.size_mx) * 1.5f);
    }

    @Override
    public void setImage(Bitmap bitmap) {
        ivImage.setImageBitmap(bitmap);
    }

    @Override
    public void setImage(int resourceId) {
        ivImage.setImageResource(resourceId);
    }

}
