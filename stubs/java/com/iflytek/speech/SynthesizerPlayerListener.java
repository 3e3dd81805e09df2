// Stand-in for the iFlytek speech SDK's SynthesizerPlayerListener: the callbacks of a speaking run.
// onEnd gets null when the text was spoken to its end, else the error.
package com.iflytek.speech;

public interface SynthesizerPlayerListener {

	void onBufferPercent(int percent, int beginPos, int endPos);

	void onEnd(SpeechError error);

	void onPlayBegin();

	void onPlayPaused();

	void onPlayResumed();

	void onPlayPercent(int percent, int beginPos, int endPos);
}
