/*
 * Wraps the Android speech recogniser behind one lazily built, process-wide instance. The static
 * begin, finish and cancel calls all go through inst(). inst() builds that instance on first use,
 * either from the first registered creator or from this class itself, using the current top
 * activity as its context. The platform calls back into onResults, which passes the best
 * hypothesis to onText. destory releases the recogniser and clears the shared instance, so the
 * next call builds a fresh one.
 */
package com.mivenex.speech;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;

import com.mivenex.Cmd.SendAction;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.MyApplication;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Push-to-talk voice commands: begin on press, finish on release, cancel when the touch is lost.
 * The recognised text goes to SendAction.onVoiceFinsh. The platform recogniser does the work
 * unless the application registers another engine through MyApplication.initSpeech.
 */
public class SpeechRecognizer implements RecognitionListener {

    /**
     * Makes a recogniser; registered by name in MyApplication.initSpeech.
     */
    public static abstract class speechCreator {
        /**
         * Called by inst() with the top activity as the context; the object it returns becomes the
         * shared instance.
         */
        public abstract SpeechRecognizer newObject(Context context);
    }

    /**
     * The TreeMap's firstEntry is the creator with the lowest name in string order, and only that
     * one is used: with "a" and "b" both registered, "a" wins.
     */
    static TreeMap<String, speechCreator> _creators = new TreeMap<>();
    /**
     * Null until the first begin, finish or cancel, and again after destory.
     */
    static SpeechRecognizer _inst;

    /**
     * Stays null when the device offers no recognition service, and is null again after onDestroy.
     * Every on* method checks it, so those calls then do nothing.
     */
    protected android.speech.SpeechRecognizer _recognizer;

    public SpeechRecognizer(Context context) {
        if (android.speech.SpeechRecognizer.isRecognitionAvailable(context)) {
            _recognizer = android.speech.SpeechRecognizer.createSpeechRecognizer(context);
            // Routes the platform's callbacks, including onResults, back to this object.
            _recognizer.setRecognitionListener(this);
        }
    }

    static SpeechRecognizer inst() {
        if (_inst == null) {
            // initSpeech is asked only while the map is empty, so creators registered once survive
            // destory.
            if (_creators.isEmpty()) {
                MyApplication.getInstance().initSpeech(_creators);
            }
            Context ctx = ConfigActivity.topActivity();
            // Creation happens once; the creator choice is not revisited until destory clears
            // _inst.
            _inst = _creators.isEmpty() ? new SpeechRecognizer(ctx)
                    : _creators.firstEntry().getValue().newObject(ctx);
        }
        return _inst;
    }

    /**
     * Each static entry creates the instance if needed, so a finish or cancel with no earlier
     * begin still builds the recogniser.
     */
    public static void begin() { inst().onBegin(); }
    public static void finish() { inst().onFinish(); }
    public static void cancel() { inst().onCancel(); }

    public static void destory() {
        if (_inst != null) {
            _inst.onDestroy();
            _inst = null;
        }
    }

    protected void onBegin() {
        if (_recognizer == null) return;
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // Asks for a single hypothesis, which matches onResults reading only the first entry.
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        _recognizer.startListening(intent);
    }

    protected void onFinish() {
        if (_recognizer != null) _recognizer.stopListening();
    }

    protected void onCancel() {
        if (_recognizer != null) _recognizer.cancel();
    }

    protected void onDestroy() {
        if (_recognizer != null) {
            _recognizer.destroy();
            _recognizer = null;
        }
    }

    /**
     * The recognised phrase is handled as a voice command.
     */
    protected void onText(String text) {
        // Null or empty text is dropped, so SendAction is only called with a non-empty phrase.
        if (text != null && !text.isEmpty()) {
            SendAction.onVoiceFinsh(text);
        }
    }

    @Override
    public void onResults(Bundle results) {
        // The bundle may lack the key, giving null; that case and an empty list both produce no
        // command.
        ArrayList<String> list = results.getStringArrayList(android.speech.SpeechRecognizer.RESULTS_RECOGNITION);
        if (list != null && !list.isEmpty()) {
            onText(list.get(0));
        }
    }

    @Override public void onReadyForSpeech(Bundle params) { }
    @Override public void onBeginningOfSpeech() { }
    @Override public void onRmsChanged(float rmsdB) { }
    @Override public void onBufferReceived(byte[] buffer) { }
    @Override public void onEndOfSpeech() { }
    /**
     * Errors are swallowed: nothing reaches SendAction, and the recogniser stays ready for the
     * next begin.
     */
    @Override public void onError(int error) { }
    @Override public void onPartialResults(Bundle partialResults) { }
    @Override public void onEvent(int eventType, Bundle params) { }
}
