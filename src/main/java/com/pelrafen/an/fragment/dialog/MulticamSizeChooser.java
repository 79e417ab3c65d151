/*
 * Dialog for choosing the grid size of the multicamera view with two seek bars, one for columns
 * and one for rows. The bars start at the saved preference values or their defaults. Preset
 * buttons set both bars at once, and one change listener keeps the labels in step with the bars.
 * OK saves both values to preferences and reports them to the optional listener.
 */
package com.pelrafen.an.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pelrafen.an.App;
import com.pelrafen.an.R;
import com.pelrafen.an.util.Prefs;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public class MulticamSizeChooser extends BaseDialogFragment {
    private OnChosenListener onChosenListener;

    @BindView(R.id.tvColumns) TextView tvColumn;
    @BindView(R.id.tvRows) TextView tvRows;
    @BindView(R.id.sb_columns) DiscreteSeekBar sbColumns;
    @BindView(R.id.sb_rows) DiscreteSeekBar sbRows;

    /**
     * Mirror the bars only for the labels; the saved and reported values are read from the bars
     * themselves.
     */
    int valueCol, valueRow;

    public static MulticamSizeChooser newInstance(){
        return new MulticamSizeChooser();
    }

    private void updateTextLabels(){
        tvColumn.setText(String.format("%s %d", getString(R.string.columns), valueCol));
        tvRows.setText(String.format("%s %d", getString(R.string.rows), valueRow));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){

        valueCol = App.getInstance().getPreferences().load("prefMulticamColumns", Prefs.defaultMulticamColumns);
        valueRow = App.getInstance().getPreferences().load("prefMulticamRows", Prefs.defaultMulticamRows);

        MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .customView(R.layout.multicam_size_choosers, true)
                .title(R.string.set_multicam_size)
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .onPositive((dialog1, which) -> {
                    App.getInstance().getPreferences().save("prefMulticamColumns", sbColumns.getProgress());
                    App.getInstance().getPreferences().save("prefMulticamRows", sbRows.getProgress());
                    if(onChosenListener != null){
                        onChosenListener.onChosen(sbColumns.getProgress(), sbRows.getProgress());
                    }
                    dialog1.dismiss();
                })
                .onAny((dialog1, which) -> dialog1.dismiss())
                .build();

        // The views live in the dialog's custom view rather than in a fragment view, so binding
        // must happen here before the bars are used.
        unbinder = ButterKnife.bind(this, dialog.getCustomView());
        // The progress listener is attached only after these calls, so the labels are filled by
        // the explicit updateTextLabels call.
        sbColumns.setProgress(valueCol);
        sbRows.setProgress(valueRow);
        updateTextLabels();

        sbColumns.setOnProgressChangeListener(onProgressChangeListener);
        sbRows.setOnProgressChangeListener(onProgressChangeListener);

        return dialog;
    }

    @OnClick(R.id.btnPresetList)
    void onBtnPresetClickList(){
        // List preset: a 1 by 1 grid; the other presets are 3x2, 4x3, 6x4 and 7x5 as columns by
        // rows.
        sbColumns.setProgress(1);
        sbRows.setProgress(1);
    }

    @OnClick(R.id.btnPreset0)
    void onBtnPresetClick0(){
        sbColumns.setProgress(3);
        sbRows.setProgress(2);
    }

    @OnClick(R.id.btnPreset1)
    void onBtnPresetClick1(){
        sbColumns.setProgress(4);
        sbRows.setProgress(3);
    }

    @OnClick(R.id.btnPreset2)
    void onBtnPresetClick2(){
        sbColumns.setProgress(6);
        sbRows.setProgress(4);
    }

    @OnClick(R.id.btnPreset3)
    void onBtnPresetClick3(){
        sbColumns.setProgress(7);
        sbRows.setProgress(5);
    }

    /**
     * Returns this so it can be chained after newInstance; the listener is held only in this
     * field.
     */
    public MulticamSizeChooser withOnChosenListener(OnChosenListener listener){
        onChosenListener = listener;
        return this;
    }

    public interface OnChosenListener{
        void onChosen(int columns, int rows);
    }

    private DiscreteSeekBar.OnProgressChangeListener onProgressChangeListener = new DiscreteSeekBar.OnProgressChangeListener() {
        @Override
        public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
            // One listener serves both bars and tells them apart by view id; a bar with any other
            // id only refreshes the labels.
            if(seekBar.getId() == R.id.sb_columns ){
                valueCol = value;
            } else if(seekBar.getId() == R.id.sb_rows){
                valueRow = value;
            }
            updateTextLabels();
        }

        @Override public void onStartTrackingTouch(DiscreteSeekBar seekBar) {}
        @Override public void onStopTrackingTouch(DiscreteSeekBar seekBar) {}
    };
}
