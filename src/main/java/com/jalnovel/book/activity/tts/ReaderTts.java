package com.jalnovel.book.activity.tts;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.iflytek.speech.SpeechError;
import com.iflytek.speech.SynthesizerPlayerListener;
import com.jalnovel.book.activity.R;
import com.jalnovel.book.entity.ReaderSetting;

import java.util.Locale;

/**
 * Reads a page aloud for the readers through Android's own TextToSpeech, with the role (a
 * language tag), speed and volume (0-100, 50 normal) that ReaderSettingActivity stores in the
 * readerSetting preferences. It reports to a SynthesizerPlayerListener on the main thread: paused
 * while the engine starts, then begin, progress and end of each page. stop() releases the
 * engine; the next paly() starts a new one.
 */
public class ReaderTts {
	private static final String UTTERANCE_ID = "page";
	private static final int BEGIN = 0, PERCENT = 1, END = 2;
	private Context mContext;
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private SynthesizerPlayerListener mListener;
	private TextToSpeech mTts;
	private boolean mReady = false;
	private String mPending;
	private int mTextLength;

	public ReaderTts(Context context) {
		mContext = context;
	}

	public void setmSynthesizerPlayerListener(SynthesizerPlayerListener listener) {
		mListener = listener;
	}

	public void paly(String text) {
		if (mTts == null) {
			startEngine();
		}
		if (!mReady) {
			mPending = text;
			if (mListener != null) {
				mListener.onPlayPaused();
			}
			return;
		}
		speak(text);
	}

	public void stop() {
		mPending = null;
		if (mTts != null) {
			mTts.stop();
			mTts.shutdown();
			mTts = null;
		}
		mReady = false;
	}

	private void startEngine() {
		final TextToSpeech[] engine = new TextToSpeech[1];
		engine[0] = new TextToSpeech(mContext, new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(final int status) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (engine[0] != mTts) {
							return;
						}
						mReady = status == TextToSpeech.SUCCESS;
						String text = mPending;
						mPending = null;
						if (text == null || mListener == null) {
							return;
						}
						if (mReady) {
							mListener.onPlayResumed();
							speak(text);
						} else {
							mListener.onEnd(new SpeechError(status, "TextToSpeech init failed"));
						}
					}
				});
			}
		});
		engine[0].setOnUtteranceProgressListener(new UtteranceProgressListener() {
			@Override
			public void onStart(String utteranceId) {
				report(engine[0], BEGIN, 0, 0, null);
			}

			@Override
			public void onDone(String utteranceId) {
				report(engine[0], END, 0, 0, null);
			}

			@Override
			public void onError(String utteranceId) {
				report(engine[0], END, 0, 0, new SpeechError(TextToSpeech.ERROR, "TextToSpeech error"));
			}

			@Override
			public void onRangeStart(String utteranceId, int start, int end, int frame) {
				report(engine[0], PERCENT, start, end, null);
			}
		});
		mTts = engine[0];
	}

	/**
	 * Delivers an engine event on the main thread, unless that engine has been stopped since.
	 */
	private void report(final TextToSpeech engine, final int what, final int start,
			final int end, final SpeechError error) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (engine != mTts || mListener == null) {
					return;
				}
				switch (what) {
				case BEGIN:
					mListener.onPlayBegin();
					break;
				case PERCENT:
					int percent = mTextLength > 0 ? end * 100 / mTextLength : 100;
					mListener.onPlayPercent(percent, start, end);
					break;
				default:
					mListener.onEnd(error);
					break;
				}
			}
		});
	}

	private void speak(String text) {
		ReaderSetting mReaderSetting = ReaderSetting.getInstance();
		SharedPreferences sp = mContext.getSharedPreferences(
				mReaderSetting.READERSETTING, mReaderSetting.READERSETTING_MODE);
		String role = sp.getString(mContext.getString(R.string.preference_key_tts_role),
				mContext.getString(R.string.preference_default_tts_role));
		int speed = sp.getInt(mContext.getString(R.string.preference_key_tts_speed), 50);
		int volume = sp.getInt(mContext.getString(R.string.preference_key_tts_volume), 50);
		mTts.setLanguage(Locale.forLanguageTag(role));
		// 50 is the normal rate, 100 double; the slowest is a tenth of normal.
		mTts.setSpeechRate(Math.max(speed, 5) / 50f);
		Bundle params = new Bundle();
		params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, volume / 100f);
		mTextLength = text.length();
		mTts.speak(text, TextToSpeech.QUEUE_FLUSH, params, UTTERANCE_ID);
	}
}
