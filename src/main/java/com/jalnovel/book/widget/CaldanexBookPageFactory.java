/*
 * Paginates a plain-text book for an Android reader and draws each page with optional status-bar
 * text onto a Canvas. openbook memory-maps the whole file and picks its charset, and buff is read
 * only after that call. The two paragraph readers split the bytes on newline code units and set
 * isNewParagraph. pageDown and pageUp wrap paragraphs to the content width with Paint.breakText.
 * The current page is the byte window buffBegin..buffEnd plus its wrapped lines in the lines
 * field. Every layout setter resets buffEnd to buffBegin and rebuilds the page from the same
 * starting byte.
 */
package com.jalnovel.book.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;

import com.jalnovel.book.entity.ReaderSetting;
import com.jalnovel.book.util.FileManager;
import com.jalnovel.book.util.Utils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.util.Vector;

public class CaldanexBookPageFactory {
    private final String TAG = "CaldanexBookPageFactory";
	private Vector<String> lines = new Vector<String>();

	private int screenWidth;// 屏幕的宽高
	private int screenHeigth;
	private int marginWidth; // 左右与边缘的距离
	private int marginHeight; // 上下与边缘的距离

	private int fontSize; // 字体的大小

	/**
	 * Set only by setLines, from contentHeight and the per-line step fontSize + lineHeight.
	 */
	private int lineCount; // 每页可以显示的行数

	private float contentWidth;
	private float contentHeight;
	/**
	 * Byte offsets into the mapped file: buffBegin is where the shown page starts, and buffEnd is
	 * the first byte after it, where the next page starts.
	 */
	public int buffLen = 0;
	public int buffBegin = 0;
	public int buffEnd = 0;
	private MappedByteBuffer buff;
	/**
	 * Cursor used only by getParagraphText; it moves independently of the page window.
	 */
	public int beginPos = 0;
	private String charsetName;
	private Bitmap bookBg;
	private int bookBgColor = 0xff000000;
	private int fontColor = 0xff000000;
	private Paint mPaint;
	StringBuffer str_buff;
	public int pageCount = 0;
	public int currPage = 0;
	/**
	 * When true, a blank line follows each paragraph that ends on the page.
	 */
	private boolean isParagraph = false;
	private String typefaces;
	private float scaledDensity = 1.0f;

	private String bookName;
	private String time;
	private Drawable batteryDrawable;
	private String chapterName;
	private String readerProgress;
	private int lineHeight;
	private Paint statuBarPaint;
	private int statuBarFontSize;
	private int statuBarMarginHeight;
	public boolean isShowBooknameBatteryTime = true;
	public boolean isShowChapternameReaderprogress = true;
	private Context mContext;
	/**
	 * Written by readNextParagraph and readParagraphBack and read right after by pageDown and
	 * pageUp to decide whether to indent the paragraph.
	 */
	private boolean isNewParagraph;

	public void setOnBookPageFactoryInterface(
			BookPageFactoryInterface mBookPageFactoryInterface) {
	}

	public interface BookPageFactoryInterface {
		public void OnFristpageListener();

		public void OnLastpageListener();
	}

	public void setBookName(String bookName) {
		this.bookName = bookName;
	}

	public void setBatteryDrawable(Drawable batteryDrawable) {
		this.batteryDrawable = batteryDrawable;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public void setChapterName(String chapterName) {
		this.chapterName = chapterName;
	}

	public void setReaderProgress(String readerProgress) {
		this.readerProgress = readerProgress;
	}

	public CaldanexBookPageFactory(DisplayMetrics mDisplayMetrics,
			String charset, AssetManager am, Context context) {
		// Sizes are scaled by scaledDensity; at 2.0, fontSize becomes 40 px and marginWidth 30 px.
		scaledDensity = mDisplayMetrics.scaledDensity;
		// 设置默认字体大小
		fontSize = applyDimension(20);
		marginWidth = applyDimension(15);
		lineHeight = applyDimension(5);
		marginHeight = applyDimension(22);
		charsetName = charset;
		mContext = context;
		screenWidth = mDisplayMetrics.widthPixels;
		screenHeigth = mDisplayMetrics.heightPixels;
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setTextAlign(Paint.Align.LEFT);
		mPaint.setAntiAlias(true);
		mPaint.setTextSize(fontSize);
		mPaint.setColor(fontColor);
		ReaderSetting mReaderSetting = ReaderSetting.getInstance();
		SharedPreferences sp = context.getSharedPreferences(
				mReaderSetting.READERSETTING, mReaderSetting.READERSETTING_MODE);
		typefaces = sp.getString(mReaderSetting.TYPEFACE, "font.ttf");
		Typeface fontType = null;

		// The stored typeface name selects the bundled asset or a file in the font folder on
		// external storage. If that file is gone, the asset is used and the preference is reset,
		// so later starts do not look for it again.
		if (typefaces.equals("font.ttf")) {
			fontType = Typeface.createFromAsset(am, typefaces);
		} else {
			String fileUrl = Environment.getExternalStorageDirectory().getPath() + "/shiyou/font/" + typefaces;
			if (FileManager.exists(fileUrl)) {
				fontType = Typeface.createFromFile(fileUrl);
			} else {
				fontType = Typeface.createFromAsset(am, "font.ttf");
				sp.edit().putString(mReaderSetting.TYPEFACE, "font.ttf")
						.commit();
			}
		}
		if (fontType != null) {
			mPaint.setTypeface(fontType);
		}
		// setLines must run after these, since it divides contentHeight by the line step.
		contentWidth = screenWidth - marginWidth * 2;
		contentHeight = screenHeigth - marginHeight * 2;
		setLines();
		statuBarFontSize = applyDimension(12);
		statuBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		statuBarPaint.setTextAlign(Paint.Align.LEFT);
		statuBarPaint.setAntiAlias(true);
		statuBarPaint.setTextSize(statuBarFontSize);
		statuBarPaint.setColor(fontColor);
		statuBarMarginHeight = applyDimension(15);
		isNewParagraph = false;
	}

	public void openbook(String strFilePath) throws IOException {
		File book_file = new File(strFilePath);
		// If detection throws, the charset passed to the constructor stays in use.
		try {
			charsetName = Utils.getFileCodeString(strFilePath);
			Log.d(TAG, "文件编码为: " + charsetName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// UTF-16 offsets are kept even so reads start on a code-unit boundary.
		if (charsetName.equals("UTF-16LE") || charsetName.equals("UTF-16BE")) {
			if (buffBegin % 2 != 0) {
				buffBegin++;
			}
			if (buffEnd % 2 != 0) {
				buffEnd++;
			}
		}
		long lLen = book_file.length();
		buffLen = (int) lLen;
		// The whole file is mapped read-only; buffLen is its length cast to int.
		buff = new RandomAccessFile(book_file, "r").getChannel().map(
				FileChannel.MapMode.READ_ONLY, 0, lLen);
	}

	/**
	 * 读取上一段落
	 */
	private byte[] readParagraphBack(int nFromPos) {
		// Scans backward for the previous newline, ignoring one right at nFromPos - 1, so a
		// paragraph keeps its own trailing newline. For single-byte "ab\ncd\n" from 6, i skips 5,
		// reaches 2, becomes 3, and returns "cd\n".
		int nEnd = nFromPos;
		int i;
		byte b0, b1;
		if (charsetName.equals("UTF-16LE")) {
			i = nEnd - 2;
			while (i > 0) {
				b0 = buff.get(i);
				b1 = buff.get(i + 1);
				if (b0 == 0x0a && b1 == 0x00 && i != nEnd - 2) {
					i += 2;
					break;
				}
				i--;
			}

		} else if (charsetName.equals("UTF-16BE")) {
			i = nEnd - 2;
			while (i > 0) {
				b0 = buff.get(i);
				b1 = buff.get(i + 1);
				if (b0 == 0x00 && b1 == 0x0a && i != nEnd - 2) {
					i += 2;
					break;
				}
				i--;
			}
		} else {
			i = nEnd - 1;
			while (i > 0) {
				b0 = buff.get(i);
				if (b0 == 0x0a && i != nEnd - 1) {
					i++;
					break;
				}
				i--;
			}
		}
		// Reaching the file start leaves i at 0, so the paragraph runs from the first byte.
		if (i < 0)
			i = 0;
		// In the example, buff[2] is a newline, so the paragraph counts as new.
		if (i >= 2 && (buff.get(i - 1) == 0x0a || buff.get(i - 2) == 0x0a)){
			isNewParagraph = true;
		} else {
			isNewParagraph = false;
		}
		int nParaSize = nEnd - i;
		int j;
		byte[] buf = new byte[nParaSize];
		for (j = 0; j < nParaSize; j++) {
			buf[j] = buff.get(i + j);
		}
		return buf;
	}

	/**
	 * 读取下一段落
	 */
	private byte[] readNextParagraph(int nFromPos) {
		// Scans forward to the first newline and includes it; with none, the read runs to buffLen.
		// UTF-16 reads whole two-byte units.
		int nStart = nFromPos;
		int i = nStart;
		byte b0, b1;
		// 根据编码格式判断换行
		if (charsetName.equals("UTF-16LE")) {
			while (i < buffLen - 1) {
				b0 = buff.get(i++);
				b1 = buff.get(i++);
				if (b0 == 0x0a && b1 == 0x00) {
					break;
				}
			}
		} else if (charsetName.equals("UTF-16BE")) {
			while (i < buffLen - 1) {
				b0 = buff.get(i++);
				b1 = buff.get(i++);
				if (b0 == 0x00 && b1 == 0x0a) {
					break;
				}
			}
		} else {
			while (i < buffLen) {
				b0 = buff.get(i++);
				// For single-byte text, a newline in the first two bytes does not end the read;
				// from 0 in "\nab\ncd" it returns "\nab\n".
				if (i > nStart + 2 && b0 == 0x0a) {
					break;
				}
			}
		}
		if (nStart >= 2 && (buff.get(nStart - 1) == 0x0a || buff.get(nStart - 2) == 0x0a)){
			isNewParagraph = true;
		} else {
			isNewParagraph = false;
		}
		int nParaSize = i - nStart;
		byte[] buf = new byte[nParaSize];
		for (i = 0; i < nParaSize; i++) {
			buf[i] = buff.get(nFromPos + i);
		}

		return buf;
	}

	/**
	 * Returns the next non-empty paragraph from beginPos without line breaks, moving beginPos past
	 * it. It recurses over blank paragraphs until text is found or the file ends.
	 */
	public String getParagraphText() {
		String strParagraph = "";
		byte[] paraBuf = readNextParagraph(beginPos);
		beginPos += paraBuf.length;
		try {
			strParagraph = new String(paraBuf, charsetName);
		} catch (UnsupportedEncodingException e) {
			Log.d(TAG, e.getMessage());
		}
		String strReturn = "";
		if (strParagraph.indexOf("\r\n") != -1) {
			strReturn = "\r\n";
		} else if (strParagraph.indexOf("\n") != -1) {
			strReturn = "\n";
		}

		// True only for the paragraph read from offset 0, which gets an eight-space indent.
		if (beginPos == paraBuf.length) {
			strParagraph = "        " + strParagraph;
		}

		// A paragraph that starts with \r is trimmed and indented. If nothing is left, it is
		// skipped when it held a newline and isParagraph is off.
		int index = strParagraph.indexOf("\r");
		if (index == 0) {
			strParagraph = strParagraph.replace("\r", "").trim();
			if (strParagraph.length() > 0) {
				strParagraph = "        " + strParagraph;
			} else if (strReturn.length() > 0 && !isParagraph) {
				return getParagraphText();
			}
		}
		strParagraph = strParagraph.replaceAll(strReturn, "");
		if (strParagraph.length() == 0 && beginPos < buffLen) {
			return getParagraphText();
		} else {
			return strParagraph;
		}
	}

	/**
	 * Fills a fresh line list from buffEnd forward until lineCount lines or the end of the file.
	 * buffEnd is left at the first byte not shown.
	 */
	private Vector<String> pageDown() {
		String strParagraph = "";
		Vector<String> lines = new Vector<String>();
		while (lines.size() < lineCount && buffEnd < buffLen) {
			byte[] paraBuf = readNextParagraph(buffEnd);
			buffEnd += paraBuf.length;
			try {
				strParagraph = new String(paraBuf, charsetName);
				Log.d(TAG, "解码格式为: " + charsetName + ", 内容为: " + strParagraph);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String strParaBackup = strParagraph;
			// Carriage returns, newlines, "</p>" and edge whitespace are removed; paragraphs that
			// end up empty add no lines.
			strParagraph = strParagraph.replace("\r", "").replace("\n", "")
					.replace("</p>", "").replaceAll("^\\s*|\\s*$", "");// 去除首尾空格
			if (strParagraph.length() == 0) {
				continue;
			} else {
				// 添加新段落的首两个空格
				if(isNewParagraph){
					strParagraph = "       " + strParagraph;
				} else {
					// The first paragraph read while the page starts at byte 0 is indented even
					// without a preceding newline.
					if (buffBegin == 0) {
						strParagraph = "       " + strParagraph;
					}
				}
			}
			while (strParagraph.length() > 0) {
				// breakText gives how many characters fit in contentWidth; each piece becomes one
				// line.
				int nSize = mPaint.breakText(strParagraph, true, contentWidth,
						null);
				String strLine = strParagraph.substring(0, nSize);
				lines.add(strLine);
				strParagraph = strParagraph.substring(nSize);
				if (lines.size() >= lineCount) {
					break;
				}
			}
			// The page filled mid-paragraph, so buffEnd steps back by the bytes of the unshown
			// text. That text is found by the last occurrence of its first three or two characters
			// in the raw paragraph. For a 100-byte single-byte paragraph with the match at 60,
			// buffEnd drops by 40.
			if (strParagraph.length() != 0) {
				int pos = -1;
				try {
					if (strParagraph.length() >= 3) {
						pos = strParaBackup.lastIndexOf(strParagraph
								.substring(0, 3));
						if (pos == -1)
							pos = strParaBackup.lastIndexOf(strParagraph
									.substring(0, 2));
					}
					if (pos != -1) {
						strParaBackup = strParaBackup.substring(pos);
						buffEnd -= strParaBackup.getBytes(charsetName).length;
					} else {
						// Fallback: subtract the encoded remainder plus the raw paragraph's
						// trailing whitespace.
						String strTail = strParaBackup.substring(strParaBackup
								.replaceAll("\\s+$", "").length());
						buffEnd -= (strParagraph + strTail).getBytes(charsetName).length;
					}
				} catch (UnsupportedEncodingException e) {
					Log.d(TAG, e.getMessage());
				}
			} else {
				if (isParagraph) {
					lines.add("");
				}
			}
		}
		return lines;
	}

	/**
	 * Finds where the previous page starts by moving buffBegin back one paragraph at a time. It
	 * prepends wrapped lines until at least lineCount lines exist or the file start is reached.
	 * The local list shadows the field and is discarded, so prePage rebuilds the page forward.
	 */
	private void pageUp() {
		if (buffBegin < 0)
			buffBegin = 0;
		Vector<String> lines = new Vector<String>();
		String strParagraph = "";
		while (lines.size() < lineCount && buffBegin > 0) {
			Vector<String> paraLines = new Vector<String>();
			byte[] paraBuf = readParagraphBack(buffBegin);
			buffBegin -= paraBuf.length;
			try {
				strParagraph = new String(paraBuf, charsetName);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String strParaBackup = strParagraph;
			strParagraph = strParagraph.replace("\r", "").replace("\n", "")
					.replace("</p>", "").replaceAll("^\\s*|\\s*$", "");// 去除首尾空格
			if (strParagraph.length() == 0) {
				continue;
			} else {
				// 添加新段落的首两个空格
				if(isNewParagraph){
					strParagraph = "       " + strParagraph;
				} else {
					if (buffBegin == 0) {
						strParagraph = "       " + strParagraph;
					}
				}
			}
			int nSize;
			while (strParagraph.length() > 0) {
				nSize = mPaint.breakText(strParagraph, true, contentWidth, null);
				paraLines.add(strParagraph.substring(0, nSize));
				strParagraph = strParagraph.substring(nSize);
			}
			// Paragraphs arrive newest first, so each one's lines go in front.
			lines.addAll(0, paraLines);
			if (lines.size() > lineCount) {
				int remain = lines.size() - lineCount;
				String strRemain = lines.get(remain);
				int pos = -1;
				try {
					if (strRemain.length() >= 3) {
						pos = strParaBackup
								.indexOf(strRemain.substring(0, 3));
						if (pos == -1)
							pos = strParaBackup.indexOf(strRemain
									.substring(0, 2));
					}
					if (pos != -1) {
						strParaBackup = strParaBackup.substring(0, pos);
						buffBegin += strParaBackup.getBytes(charsetName).length;
					} else {
						// Fallback: advance by the encoded length of each dropped line.
						for (int i = 0; i < remain; i++) {
							buffBegin += lines.get(i).getBytes(charsetName).length;
						}
					}
					while (remain > 0) {
						lines.remove(0);
						remain--;
					}
				} catch (UnsupportedEncodingException e) {
					Log.d(TAG, e.getMessage());
				}
			} else if (lines.size() < lineCount) {
				if (isParagraph)
					lines.add(0, "");
			}
		}
		// Leaves an empty window so the following pageDown lays out the page from the new start.
		buffEnd = buffBegin;
	}

	public boolean prePage() throws IOException {
		// At the file start there is no earlier page; false tells the caller nothing changed.
		if (buffBegin <= 0) {
			buffBegin = 0;
			return false;
		} else {
			lines.clear();
			pageUp();
			lines = pageDown();
			return true;
		}
	}

	public boolean nextPage() throws IOException {
		// Returns false once the previous page reached the end of the file; otherwise the new page
		// starts where it ended.
		if (buffEnd >= buffLen) {
			return false;
		} else {
			lines.clear();
			buffBegin = buffEnd;
			lines = pageDown();
			return true;
		}
	}

	public boolean isfirstPage() {
		return false;
	}

	public boolean islastPage() {
		return false;
	}

	public void onDraw(Canvas c) {
		// Builds the page on first draw; an empty page draws nothing, not even the background.
		if (lines.size() == 0)
			lines = pageDown();
		int y = marginHeight;
		int size = lines.size();
		try {
			if (size > 0) {
				if (bookBg == null) {
					c.drawColor(bookBgColor);
				} else {
					c.drawBitmap(bookBg, 0, 0, null);
				}
				if (isShowBooknameBatteryTime) {
					if (bookName != null) {
						statuBarPaint.setTextAlign(Paint.Align.LEFT);
						c.drawText(bookName, marginWidth, statuBarMarginHeight, statuBarPaint);
					}
					if (time != null) {
						statuBarPaint.setTextAlign(Paint.Align.RIGHT);
						// Right-aligned, so x is the right edge of the time text.
						float timeX = screenWidth - marginWidth;
						c.drawText(time, timeX, statuBarMarginHeight, statuBarPaint);
					}
					if (batteryDrawable != null) {
						statuBarPaint.setTextAlign(Paint.Align.RIGHT);
						Rect r = batteryDrawable.getBounds();
						int batteryDrawableW = r.right - r.left;
						// The battery keeps its existing width and sits 60 scaled units left of
						// the right margin. Its top is one status font size above the status
						// baseline and its height is 1.25 font sizes: at density 1, top 3 and
						// bottom 18.
						int batteryDrawableL = screenWidth - marginWidth - applyDimension(60);
						int batteryDrawableR = batteryDrawableL + batteryDrawableW;
						int batteryDrawableT = statuBarMarginHeight - statuBarFontSize;
						int batteryDrawableB = batteryDrawableT + statuBarFontSize
								+ statuBarFontSize / 4;
						batteryDrawable.setBounds(batteryDrawableL, batteryDrawableT, batteryDrawableR,
								batteryDrawableB);
						batteryDrawable.draw(c);
					}
				}
				if (isShowChapternameReaderprogress) {
					float statuBottomY = screenHeigth - applyDimension(5);
					if (chapterName != null) {
						statuBarPaint.setTextAlign(Paint.Align.LEFT);
						c.drawText(chapterName, marginWidth, statuBottomY, statuBarPaint);
					}
					if (readerProgress != null) {
						statuBarPaint.setTextAlign(Paint.Align.RIGHT);
						float readerProgressX = screenWidth - marginWidth;
						c.drawText(readerProgress, readerProgressX, statuBottomY, statuBarPaint);
					}
				}
				for (String strLine : lines) {
					// Baselines step by fontSize + lineHeight; at density 1 the first is 22 + 25 =
					// 47.
					y += fontSize + lineHeight;
					c.drawText(strLine, marginWidth, y, mPaint);
				}
			}
		} catch (OutOfMemoryError e) {
		}
	}

	private void setLines() {
		// At density 1 on an 800 px screen, 756 / 25 gives 30 lines.
		lineCount = (int) (contentHeight / (fontSize + lineHeight));
	}

	/**
	 * progress is a fraction of the file's bytes: 0.25 of 1000 gives buffBegin 250, which may fall
	 * mid-paragraph. UTF-16 rounds down to an even offset.
	 */
	public void seekPage(float progress) {
		buffBegin = (int) (progress * buffLen);
		if ((charsetName.equals("UTF-16LE") || charsetName.equals("UTF-16BE"))
				&& buffBegin % 2 != 0) {
			buffBegin--;
		}
		lines.clear();
		buffEnd = buffBegin;
		lines = pageDown();
	}

	public void setBgBitmap(Bitmap bgBitmap) {
		try {
			// The source bitmap is recycled when scaling made a copy, so the caller must not use
			// it afterwards. After an OutOfMemoryError the old background stays.
			bookBg = Bitmap.createScaledBitmap(bgBitmap, screenWidth,
					screenHeigth, true);
			if (bookBg != bgBitmap)
				bgBitmap.recycle();
		} catch (OutOfMemoryError e) {
		}
	}

	public void setBgColor(int color) {
		// Dropping the bitmap makes onDraw fill with bookBgColor instead.
		if (bookBg != null && !bookBg.isRecycled()) {
			bookBg.recycle();
			bookBg = null;
		}
		bookBgColor = color;
	}

	public int applyDimension(int value) {
		// Truncates toward zero: 15 at density 2.75 gives 41.
		return (int) (scaledDensity * value);
	}

	public void setFontSmaller() {
		// Steps down by 2 scaled units with a floor of 12; at density 1, 13 becomes 11 and is
		// raised to 12.
		fontSize -= applyDimension(2);
		fontSize = fontSize > applyDimension(12) ? fontSize : applyDimension(12);
		mPaint.setTextSize(fontSize);
		setLines();
		lines.clear();
		buffEnd = buffBegin;
		lines = pageDown();
	}

	public void setFontLarger() {
		fontSize += applyDimension(2);
		// Capped at 26 scaled units; the page is then re-laid from buffBegin.
		fontSize = fontSize < applyDimension(26) ? fontSize : applyDimension(26);
		mPaint.setTextSize(fontSize);
		setLines();
		lines.clear();
		buffEnd = buffBegin;
		lines = pageDown();
	}

	/**
	 * Takes raw pixels, with no scaling or bounds, unlike the step methods.
	 */
	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
		mPaint.setTextSize(fontSize);
		setLines();
		lines.clear();
		buffEnd = buffBegin;
		lines = pageDown();
	}

	public int getFontSize() {
		return fontSize;
	}

	public void setFontColor(int color) {
		fontColor = color;
		mPaint.setColor(fontColor);
		statuBarPaint.setColor(fontColor);
	}

	/**
	 * lineHeight is in pixels and changes lineCount through setLines.
	 */
	public void setLineHeight(int lineHeight) {
		this.lineHeight = lineHeight;
		setLines();
		lines.clear();
		buffEnd = buffBegin;
		lines = pageDown();
	}

	public void setTypeface(String typeface, AssetManager am) {
		typefaces = typeface;
		Typeface fontType = null;
		// Same fallback as the constructor: a missing font file reverts to the asset and resets
		// the preference.
		if (typefaces.equals("font.ttf")) {
			fontType = Typeface.createFromAsset(am, typefaces);
		} else {
			String fileUrl = Environment.getExternalStorageDirectory().getPath() + "/shiyou/font/" + typefaces;
			if (FileManager.exists(fileUrl)) {
				fontType = Typeface.createFromFile(fileUrl);
			} else {
				fontType = Typeface.createFromAsset(am, "font.ttf");
				ReaderSetting mReaderSetting = ReaderSetting.getInstance();
				SharedPreferences sp = mContext.getSharedPreferences(
						mReaderSetting.READERSETTING,
						mReaderSetting.READERSETTING_MODE);
				sp.edit().putString(mReaderSetting.TYPEFACE, "font.ttf")
						.commit();
			}
		}
		if (fontType != null) {
			mPaint.setTypeface(fontType);
		}
		lines.clear();
		buffEnd = buffBegin;
		lines = pageDown();
	}

	/**
	 * Rebuilding matters because the blank lines it adds or removes change how much text fits on
	 * the page.
	 */
	public void setIsParagraph(boolean isParagraph) {
		this.isParagraph = isParagraph;
		setLines();
		lines.clear();
		buffEnd = buffBegin;
		lines = pageDown();
	}

	public boolean getParagraph() {
		return isParagraph;
	}

	public Bitmap getBookBg() {
		return bookBg;
	}

	/**
	 * Joins the current page's lines with no separators, reusing one buffer across calls.
	 */
	public String getLines() {
		if (str_buff == null)
			str_buff = new StringBuffer();
		else
			str_buff.delete(0, str_buff.length());
		Vector<String> lines = this.lines;
		for (int i = 0, len = lines.size(); i < len; i++) {
			str_buff.append(lines.get(i));
		}
		return str_buff.toString();
	}
	
	public String getFristLines() {
		// null when no page has been built.
		return lines != null && lines.size() > 0 ? lines.get(0) : null;
	}

	public String getReaderProgress() {
		// Percentage of bytes up to the page end, with one decimal: 1234 of 5000 gives "24.7".
		float fPercent = (float) (buffEnd * 1.0 / buffLen);
		DecimalFormat df = new DecimalFormat("#0.0");
		String strPercent = df.format(fPercent * 100);
		return strPercent;
	}
}
