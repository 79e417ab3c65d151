// Stand-in for the MaterialSearchView library (not served): only what this app calls, written from its callers.
package com.miguelcatalan.materialsearchview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * A search bar that lies hidden over the toolbar until its menu item is tapped: back button, query
 * field, voice button (while the field is empty, if speech recognition is there) and clear button.
 * The clear button has the app's id R.id.action_empty_btn, which the app looks up to handle it.
 * Built in code.
 */
public class MaterialSearchView extends FrameLayout {

    public interface OnQueryTextListener {
        boolean onQueryTextSubmit(String query);

        boolean onQueryTextChange(String newText);
    }

    public interface SearchViewListener {
        void onSearchViewShown();

        void onSearchViewClosed();
    }

    private final EditText queryField;
    private final ImageButton voiceButton;
    private final ImageButton clearButton;
    private OnQueryTextListener queryTextListener;
    private SearchViewListener searchViewListener;
    private boolean voiceSearch;
    private boolean open;

    public MaterialSearchView(Context context) {
        this(context, null);
    }

    public MaterialSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(Color.WHITE);

        ImageButton backButton = iconButton(android.support.v7.appcompat.R.drawable.abc_ic_ab_back_material);
        backButton.setOnClickListener(v -> closeSearch());
        bar.addView(backButton);

        queryField = new EditText(context);
        queryField.setSingleLine(true);
        queryField.setBackground(null);
        queryField.setTextColor(Color.BLACK);
        queryField.setHintTextColor(Color.GRAY);
        queryField.setHint(android.R.string.search_go);
        queryField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        queryField.setOnEditorActionListener((v, actionId, event) -> {
            submitQuery();
            return true;
        });
        queryField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateButtons();
                if (queryTextListener != null) {
                    queryTextListener.onQueryTextChange(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        bar.addView(queryField, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        voiceButton = iconButton(android.support.v7.appcompat.R.drawable.abc_ic_voice_search_api_material);
        voiceButton.setOnClickListener(v -> listenForQuery());
        bar.addView(voiceButton);

        clearButton = iconButton(android.support.v7.appcompat.R.drawable.abc_ic_clear_material);
        clearButton.setId(com.pelrafen.an.R.id.action_empty_btn);
        clearButton.setOnClickListener(v -> queryField.setText(null));
        bar.addView(clearButton);

        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setVisibility(GONE);
        updateButtons();
    }

    private ImageButton iconButton(int drawable) {
        ImageButton button = new ImageButton(getContext());
        button.setImageResource(drawable);
        button.setColorFilter(Color.DKGRAY);
        button.setBackground(null);
        int padding = Math.round(12 * getResources().getDisplayMetrics().density);
        button.setPadding(padding, padding, padding, padding);
        return button;
    }

    private void updateButtons() {
        boolean empty = TextUtils.isEmpty(queryField.getText());
        clearButton.setVisibility(empty ? GONE : VISIBLE);
        boolean canListen = voiceSearch && empty && SpeechRecognizer.isRecognitionAvailable(getContext());
        voiceButton.setVisibility(canListen ? VISIBLE : GONE);
    }

    public boolean isSearchOpen() {
        return open;
    }

    /** Tapping the item opens the search bar. */
    public void setMenuItem(MenuItem menuItem) {
        menuItem.setOnMenuItemClickListener(item -> {
            showSearch();
            return true;
        });
    }

    public void setVoiceSearch(boolean voiceSearch) {
        this.voiceSearch = voiceSearch;
        updateButtons();
    }

    public void setOnQueryTextListener(OnQueryTextListener listener) {
        queryTextListener = listener;
    }

    public void setOnSearchViewListener(SearchViewListener listener) {
        searchViewListener = listener;
    }

    /** Puts the text in the field, and submits it when asked and not empty. */
    public void setQuery(CharSequence query, boolean submit) {
        queryField.setText(query);
        if (query != null) {
            queryField.setSelection(queryField.length());
        }
        if (submit && !TextUtils.isEmpty(query)) {
            submitQuery();
        }
    }

    private void showSearch() {
        if (open) {
            return;
        }
        open = true;
        setVisibility(VISIBLE);
        queryField.requestFocus();
        InputMethodManager keyboard = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.showSoftInput(queryField, InputMethodManager.SHOW_IMPLICIT);
        if (searchViewListener != null) {
            searchViewListener.onSearchViewShown();
        }
    }

    /** Hides the bar and empties the field. */
    public void closeSearch() {
        if (!open) {
            return;
        }
        open = false;
        queryField.setText(null);
        queryField.clearFocus();
        InputMethodManager keyboard = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.hideSoftInputFromWindow(queryField.getWindowToken(), 0);
        setVisibility(GONE);
        if (searchViewListener != null) {
            searchViewListener.onSearchViewClosed();
        }
    }

    /** A listener that doesn't take the query (or none) lets the bar close. */
    private void submitQuery() {
        String query = queryField.getText().toString();
        if (queryTextListener == null || !queryTextListener.onQueryTextSubmit(query)) {
            closeSearch();
        }
    }

    /** Listens once through the device's speech recognizer and puts the best match in the field. */
    private void listenForQuery() {
        SpeechRecognizer recognizer = SpeechRecognizer.createSpeechRecognizer(getContext());
        recognizer.setRecognitionListener(new RecognitionListener() {
            @Override
            public void onResults(Bundle results) {
                ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                if (matches != null && !matches.isEmpty()) {
                    setQuery(matches.get(0), false);
                }
                recognizer.destroy();
            }

            @Override
            public void onError(int error) {
                recognizer.destroy();
            }

            @Override
            public void onReadyForSpeech(Bundle params) {
            }

            @Override
            public void onBeginningOfSpeech() {
            }

            @Override
            public void onRmsChanged(float rmsdB) {
            }

            @Override
            public void onBufferReceived(byte[] buffer) {
            }

            @Override
            public void onEndOfSpeech() {
            }

            @Override
            public void onPartialResults(Bundle partialResults) {
            }

            @Override
            public void onEvent(int eventType, Bundle params) {
            }
        });
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        recognizer.startListening(intent);
    }
}
