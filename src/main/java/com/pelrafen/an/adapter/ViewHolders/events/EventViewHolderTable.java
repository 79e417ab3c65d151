/*
 * Shows one alarm event as a compact table row with the time, translated title, raw source name
 * and translated description. The row has no image: the image size is zero and both setImage
 * versions do nothing. The whole root serves as the info-clickable view.
 */
package com.pelrafen.an.adapter.ViewHolders.events;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.pelrafen.an.App;
import com.pelrafen.an.R;
import com.pelrafen.an.model.AlarmEvent;
import com.pelrafen.an.model.axxonnext.AxxonNextDateTime;
import com.pelrafen.an.util.StringUtils;

public class EventViewHolderTable extends EventsViewHolderBase {

    @BindView(R.id.root)
    View root;
    @BindView(R.id.time) TextView time;
    @BindView(R.id.title) TextView title;
    @BindView(R.id.entityName) TextView entityName;
    @BindView(R.id.description) TextView tvDescription;


    public EventViewHolderTable(View v) {
        super(v);
        unbinder = ButterKnife.bind(this, v);
    }

    @Override
    public void bind(AlarmEvent event) {
        super.bind(event);

        // Only the local time string is shown, without the separate seconds that the list row
        // adds.
        time.setText(AxxonNextDateTime.from(event.dateUtc).toLocalTimeString());
        title.setText(StringUtils.translateAlarmEventTitle(
                App.getClient().serverKind()
                , event.title
                , title.getResources()
        ));
        // The source name is set as received, with no translation by server kind.
        entityName.setText(event.entityName);
        tvDescription.setText(StringUtils.translateAlarmEventDecryption(
                App.getClient().serverKind()
                , event
                , tvDescription.getResources()
        ));

        correctTextViewVisibility(title);
        correctTextViewVisibility(entityName);
        correctTextViewVisibility(tvDescription);

    }

    @Override
    public View getInfoClickableView() {
        return root;
    }

    @Override
    public int getImageSize() {
        // Zero image size, since this row has no image view.
        return 0;
    }

    @Override
    public void setImage(Bitmap bitmap) {

    }

    @Override
    public void setImage(int drawable) {

    }
}
