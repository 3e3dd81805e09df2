/*
 * Splits a memory-mapped text file into screen pages and draws the current page onto a Canvas. The
 * byte window from buffBegin to buffEnd marks the page shown. pageDown reads newline-ended
 * paragraphs forward from buffEnd, wraps them to contentWidth with mPaint.breakText and stops at
 * lineCount lines. pageUp walks paragraphs backward from buffBegin to find where the previous page
 * starts. nextPage, prePage, seekPage and the font, spacing, typeface and paragraph setters move
 * that window and rebuild the shared lines vector, which onDraw paints between a top and a bottom
 * status bar. openbook must run before any paging or drawing call, since every read goes through
 * the mapped buffer.
 */
package com.jalnovel.book.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;

import com.jalnovel.book.entity.ReaderSetting;
import com.jalnovel.book.util.FileManager;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.util.Vector;

public class BookPageFactory {

	public interface BookPageFactoryInterface {
		public void OnLastpageListener();

		public void OnFristpageListener();
	}

	private final String TAG = "BookPageFactory";
	/**
	 * Lines of the page now shown: replaced by pageDown's result on each turn and read by onDraw,
	 * getLines and getFristLines.
	 */
	private Vector<String> lines = new Vector<String>();
	/**
	 * File length in bytes, set by openbook and used as the end-of-file limit for every scan.
	 */
	public int buffLen = 0;
	/**
	 * Byte offset where the current page starts; pageUp moves it back, nextPage copies buffEnd
	 * into it, and relayouts restart from it.
	 */
	public int buffBegin = 0;
	/**
	 * Byte offset just past the text laid out on the current page; pageDown advances it and pushes
	 * back any text that did not fit.
	 */
	public int buffEnd = 0;
	/**
	 * Separate read cursor used only by getParagraphText; moving it does not change the page
	 * window.
	 */
	public int beginPos = 0;
	private MappedByteBuffer buff = null;
	/**
	 * Decides how line breaks are found: UTF-16LE and UTF-16BE match two-byte line-feed units, and
	 * any other name matches a single 0x0a byte.
	 */
	private String charsetName = "UTF-8";
	private Context mContext;
	private Bitmap bookBg; // 背景图
	private int bookBgColor = Color.BLACK; // 背景色
	private int fontColor = Color.BLACK; // 字体颜色
	private int marginWidth; // 左边距
	private int marginHeight; // 上边距
	private int screenWidth; // 屏幕宽度
	private int screenHeigth;// 屏幕高度
	private int lineCount; // 一页的行数
	private float contentWidth;// 正文宽度
	private float contentHeight;// 正文高度
	private int fontSize; // 字体大小
	private int lineHeight; // 行间距

	private String typefaces;// 字体样式

	public int pageCount = 0; // 总页数
	public int currPage = 0;// 当前页
	private Paint mPaint;
	/**
	 * When false, paragraphs made only of line-break characters are skipped instead of taking a
	 * blank line on the page.
	 */
	private boolean isParagraph = false;
	private float scaledDensity = 1; // 缩放密度

	// 头部标题和底部状态条部分
	public boolean isShowBooknameBatteryTime = true; // 是否显示BookName和Battery和Time
	public boolean isShowChapternameReaderprogress = true; // 是否显示ChapterName和ReaderProgress
	private Paint statuBarPaint; // 顶部和底部状态条 paint
	private String bookName; // 书名
	private int statuBarFontSize; // 头部和底部状态条的字体大小
	private int statuBarMarginHeight; // 头部状态条的上边距
	private Drawable batteryDrawable; // 电池
	private String time;// 时间
	private String chapterName;// 章节名
	private String readerProgress;// 进度

	public BookPageFactory(DisplayMetrics mDisplayMetrics, String charset,
			AssetManager mAssets, Context mContext) {
		// Must be set first because each applyDimension call below multiplies by it; at density
		// 2.0 the font is 40 px and each side margin 30 px.
		scaledDensity = mDisplayMetrics.scaledDensity;
		fontSize = applyDimension(20);
		marginWidth = applyDimension(15);
		lineHeight = applyDimension(5);
		marginHeight = applyDimension(22);
		charsetName = charset;
		this.mContext = mContext;
		screenWidth = mDisplayMetrics.widthPixels;
		screenHeigth = mDisplayMetrics.heightPixels;

		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setTextAlign(Align.LEFT);
		mPaint.setAntiAlias(true);// 防止锯齿
		mPaint.setTextSize(fontSize);
		mPaint.setColor(fontColor);

		ReaderSetting mReaderSetting = ReaderSetting.getInstance();
		SharedPreferences sp = mContext.getSharedPreferences(
				mReaderSetting.READERSETTING,
				mReaderSetting.READERSETTING_MODE);
		// The stored name picks the font: the default name loads from app assets, any other name
		// from a font folder on external storage. If that file is missing, the asset font is used
		// and the preference is reset to the default.
		typefaces = sp.getString(mReaderSetting.TYPEFACE, "font.ttf");

		Typeface typeface = null;
		if (typefaces.equals("font.ttf")) {
			typeface = Typeface.createFromAsset(mAssets, typefaces);
		} else {
			String fontPath = Environment.getExternalStorageDirectory()
					.getPath() + "/shiyou/font/" + typefaces;
			if (FileManager.exists(fontPath)) {
				typeface = Typeface.createFromFile(fontPath);
			} else {
				typeface = Typeface.createFromAsset(mAssets, "font.ttf");
				sp.edit().putString(mReaderSetting.TYPEFACE, "font.ttf")
						.commit();
			}
		}
		if (typeface != null) {
			mPaint.setTypeface(typeface);
		}

		// Example: a 1080 px wide screen at density 2 leaves 1080 - 2 * 30 = 1020 px for text.
		contentWidth = screenWidth - marginWidth * 2;// 左右与边缘各空出边距的宽度
		contentHeight = screenHeigth - marginHeight * 2;// 上下与边缘各空出边距的宽度

		// Must follow the contentHeight assignment, since setLines divides it by the line pitch.
		setLines(); // 设置行数

		statuBarFontSize = applyDimension(12);
		statuBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		statuBarPaint.setTextAlign(Align.LEFT);
		statuBarPaint.setAntiAlias(true);
		statuBarPaint.setTextSize(statuBarFontSize);
		statuBarPaint.setColor(fontColor);
		statuBarMarginHeight = applyDimension(15);
	}

	/**
	 * Maps the whole file read-only and records its length cast to int, so all offsets in this
	 * class are int values.
	 */
	public void openbook(String strFilePath) throws IOException {
		File file = new File(strFilePath);
		long lLen = file.length();
		buffLen = (int) lLen;
		RandomAccessFile raf = new RandomAccessFile(file, "r");
		buff = raf.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, lLen);
	}

	/**
	 * Returns the bytes of the paragraph that ends just before nFromPos. It scans backward for a
	 * line-feed unit, skipping the one right before nFromPos, so the result keeps its own trailing
	 * break; with no earlier break it starts at 0. UTF-8 example: bytes "ab\ncd\n" with nFromPos 6
	 * start at i = 5 (skipped), find \n at 2 and return bytes 3 to 5, "cd\n".
	 */
	private byte[] readParagraphBack(int nFromPos) {
		int i;
		byte b0, b1;
		int nEnd = nFromPos;
		int nBegin = 0;
		if (charsetName.equals("UTF-16LE")) {
			i = nEnd - 2;
			while (i > 0) {
				b0 = buff.get(i);
				b1 = buff.get(i + 1);
				if ((b0 == 0x0a) && (b1 == 0x00) && (i != nEnd - 2)) {
					nBegin = i + 2;
					break;
				}
				i--;
			}
		} else if (charsetName.equals("UTF-16BE")) {
			i = nEnd - 2;
			while (i > 0) {
				b0 = buff.get(i);
				b1 = buff.get(i + 1);
				if ((b0 == 0x00) && (b1 == 0x0a) && (i != nEnd - 2)) {
					nBegin = i + 2;
					break;
				}
				i--;
			}
		} else {
			i = nEnd - 1;
			while (i > 0) {
				b0 = buff.get(i);
				if (b0 == 0x0a && i != nEnd - 1) {
					nBegin = i + 1;
					break;
				}
				i--;
			}
		}
		if (i < 0)
			nBegin = 0;
		int nParaSize = nEnd - nBegin;
		byte[] buf = new byte[nParaSize];
		for (i = 0; i < nParaSize; i++) {
			buf[i] = buff.get(nBegin + i);
		}
		return buf;
	}

	/**
	 * Returns the bytes from nFromPos up to and including the next line-feed unit, or to the
	 * buffer end if none follows; at or past buffLen it returns an empty array. UTF-16 scans step
	 * two bytes, so nFromPos must be even for the break pattern to line up.
	 */
	private byte[] readNextParagraph(int nFromPos) {
		int i = nFromPos;
		byte b0, b1;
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
				if (b0 == 0x0a) {
					break;
				}
			}
		}
		int nParaSize = i - nFromPos;
		byte[] buf = new byte[nParaSize];
		for (i = 0; i < nParaSize; i++) {
			buf[i] = buff.get(nFromPos + i);
		}
		return buf;
	}

	// 根据beginPos读取一个段落
	public String getParagraphText() {
		String strParagraph = "";
		byte[] paraBuf = readNextParagraph(beginPos);
		beginPos = beginPos + paraBuf.length;
		try {
			strParagraph = new String(paraBuf, charsetName);
		} catch (UnsupportedEncodingException e) {
			Log.d(TAG, e.getMessage());
		}
		String strReturn = "";
		// \r\n is checked before \n so a CRLF ending is stripped whole rather than leaving a stray
		// \r.
		if (strParagraph.indexOf("\r\n") != -1) {
			strReturn = "\r\n";
		} else if (strParagraph.indexOf("\n") != -1) {
			strReturn = "\n";
		}

		// 文件第一段加缩进
		if (beginPos == paraBuf.length) {
			strParagraph = "        " + strParagraph;
		}
		// 处理前面多余段，需要处理多余前面多余段，前面是\r，后面单身\r
		int index = strParagraph.indexOf("\r");
		if (index == 0) {
			strParagraph = strParagraph.replace("\r", "").trim();
			if (strParagraph.length() > 0) {
				strParagraph = "        " + strParagraph;
			} else if (strReturn.length() > 0 && isParagraph == false) {
				return getParagraphText();
			}
		}
		// When no break was found strReturn is empty and the text stays unchanged.
		strParagraph = strParagraph.replaceAll(strReturn, "");

		if (strParagraph.length() == 0 && paraBuf.length > 0) {
			return getParagraphText();
		} else {
			return strParagraph;
		}
	}

	/**
	 * Lays out one page from buffEnd: reads paragraphs forward, applies the same indent and
	 * blank-paragraph rules as getParagraphText, and wraps each into lines. buffEnd moves past
	 * whole paragraphs; when the page fills mid-paragraph it moves back by the leftover text, so
	 * the next page starts there. Returns a new vector that callers store in lines.
	 */
	private Vector<String> pageDown() {
		String strParagraph = "";
		Vector<String> lines = new Vector<String>();
		// This stays true at end of file, where each read is empty and adds one blank line, so a
		// short last page is padded to lineCount lines.
		while (lines.size() < lineCount && buffEnd <= buffLen) {
			byte[] paraBuf = readNextParagraph(buffEnd);
			buffEnd += paraBuf.length;
			try {
				strParagraph = new String(paraBuf, charsetName);
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, e.getMessage());
			}
			String strReturn = "";
			if (strParagraph.indexOf("\r\n") != -1) {
				strReturn = "\r\n";
			} else if (strParagraph.indexOf("\n") != -1) {
				strReturn = "\n";
			}

			// 文件第一段加缩进
			if (buffEnd == paraBuf.length) {
				strParagraph = "       " + strParagraph;
			}
			// 处理前面多余段，需要处理多余前面多余段，前面是\r，后面单身\r
			int index = strParagraph.indexOf("\r");
			if (index == 0) {
				strParagraph = strParagraph.replace("\r", "").trim();
				if (strParagraph.length() > 0) {
					strParagraph = "       " + strParagraph;
				} else if (strReturn.length() > 0 && isParagraph == false) {
					// buffEnd has already moved past this paragraph, so it is dropped without a
					// line.
					continue;
				}
			}
			strParagraph = strParagraph.replaceAll(strReturn, "");

			// An empty paragraph still takes one blank line so the gap between paragraphs shows.
			if (strParagraph.length() == 0) {
				lines.add(strParagraph);
			}
			while (strParagraph.length() > 0) {
				// breakText gives how many characters fit in contentWidth, and the loop cuts that
				// many characters per line.
				int nSize = mPaint.breakText(strParagraph, true, contentWidth,
						null);
				lines.add(strParagraph.substring(0, nSize));
				strParagraph = strParagraph.substring(nSize);
				if (lines.size() >= lineCount) {
					break;
				}
			}
			// Example: if "xyz" is left over in UTF-8 with a "\n" break, 4 bytes are subtracted
			// and the next page begins at "xyz".
			if (strParagraph.length() != 0) {
				try {
					// 本页放不下的剩余文字退回，留到下一页
					buffEnd -= (strParagraph + strReturn).getBytes(charsetName).length;
				} catch (UnsupportedEncodingException e) {
					Log.d(TAG, e.getMessage());
				}
			}
		}
		return lines;
	}

	/**
	 * Moves buffBegin back by one page: reads paragraphs backward, wraps each and prepends its
	 * lines until at least lineCount lines are gathered or the file start is reached. Surplus
	 * lines are then dropped from the top, and buffEnd is set to buffBegin so prePage can lay the
	 * page out forward with pageDown; the lines gathered here are discarded.
	 */
	private void pageUp() {
		if (buffBegin < 0) {
			buffBegin = 0;
		}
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
			// With isParagraph false, paragraphs made only of a break or a break around a short
			// run of spaces are skipped; buffBegin has already moved past them.
			if (("\r\n".equals(strParagraph) || "\r".equals(strParagraph)
					|| "　　\n".equals(strParagraph)
					|| "\r       \n".equals(strParagraph)
					|| "\r    \n".equals(strParagraph) || "\r   \n"
						.equals(strParagraph)) && isParagraph == false) {
				continue;
			} else {
				strParagraph = strParagraph.replaceAll("\r\n", "");
				strParagraph = strParagraph.replaceAll("\n", "");
			}

			if (strParagraph.length() == 0) {
				paraLines.add(strParagraph);
			}
			while (strParagraph.length() > 0) {
				int nSize = mPaint.breakText(strParagraph, true, contentWidth,
						null);
				paraLines.add(strParagraph.substring(0, nSize));
				strParagraph = strParagraph.substring(nSize);
			}
			lines.addAll(0, paraLines);
		}
		// Example: with lineCount 20 and 23 lines gathered, the first 3 are dropped; at 30 bytes
		// each, buffBegin advances 90 bytes.
		while (lines.size() > lineCount) {
			try {
				buffBegin += lines.get(0).getBytes(charsetName).length;
				lines.remove(0);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		buffEnd = buffBegin;
		return;
	}

	/**
	 * Returns false and keeps the page when already at the file start; otherwise finds the
	 * previous page start with pageUp and lays it out with pageDown.
	 */
	public boolean prePage() throws IOException {
		boolean isUp = false;
		if (buffBegin <= 0) {
			buffBegin = 0;
		} else {
			isUp = true;
			lines.clear();
			pageUp();
			lines = pageDown();
		}
		return isUp;
	}

	/**
	 * Returns false at end of file; otherwise the next page starts at the current page's end.
	 */
	public boolean nextPage() throws IOException {
		boolean isDown = true;
		if (buffEnd >= buffLen) {
			isDown = false;
		} else {
			lines.clear();
			buffBegin = buffEnd;
			lines = pageDown();
		}
		return isDown;
	}

	/**
	 * Lays out the first page if none is loaded, then paints the background, the status bars and
	 * the text. Nothing is painted when the page has no lines, and an OutOfMemoryError stops
	 * drawing without being passed on.
	 */
	public void onDraw(Canvas c) {
		if (lines.size() == 0) {
			lines = pageDown();
		}
		int y = 0;
		int size = lines.size();
		try {
			if (size > 0) {
				/***********************
				 * 画背景
				 * 
				 * 当bookBg为空时画背景色
				 * 
				 ************************/
				if (bookBg == null) {
					c.drawColor(bookBgColor);
				} else {
					c.drawBitmap(bookBg, 0, 0, null);
				}

				/*********************************************
				 * 画头部显示的信息(书名 时间 电量)
				 * 
				 * BookName BatteryDrawbale Time
				 * 
				 ***********************************************/
				if (isShowBooknameBatteryTime) {
					if (bookName != null) {
						statuBarPaint.setTextAlign(Align.LEFT);
						float bookNameX = marginWidth;
						c.drawText(bookName, bookNameX, statuBarMarginHeight,
								statuBarPaint);
					}
					if (time != null) {
						statuBarPaint.setTextAlign(Align.RIGHT);
						float timeX = screenWidth - marginWidth;
						c.drawText(time, timeX, statuBarMarginHeight,
								statuBarPaint);
					}
					if (batteryDrawable != null) {
						statuBarPaint.setTextAlign(Align.RIGHT);
						Rect r = batteryDrawable.getBounds();
						int batteryDrawableW = r.right - r.left;
						// The icon keeps its current width, its left edge sits 60 scaled units
						// left of the right margin, and it spans one font size above the status
						// baseline to a quarter font size below it.
						int batteryDrawableL = screenWidth - marginWidth
								- applyDimension(60);
						int batteryDrawableR = batteryDrawableL
								+ batteryDrawableW;
						int batteryDrawableT = statuBarMarginHeight
								- statuBarFontSize;
						int batteryDrawableB = batteryDrawableT
								+ statuBarFontSize + statuBarFontSize / 4;
						batteryDrawable
								.setBounds(batteryDrawableL,
										batteryDrawableT,
										batteryDrawableR, batteryDrawableB);
						batteryDrawable.draw(c);
					}
				}

				/********************************************
				 * 画底部显示的信息(章节名 阅读进度)
				 * 
				 * ChapterName ReaderProgress
				 * 
				 ********************************************/
				if (isShowChapternameReaderprogress) {
					// Bottom status baseline sits 5 scaled units above the screen's bottom edge.
					float statuBottomY = screenHeigth - applyDimension(5);
					if (chapterName != null) {
						statuBarPaint.setTextAlign(Align.LEFT);
						float chapterNameX = marginWidth;
						c.drawText(chapterName, chapterNameX, statuBottomY,
								statuBarPaint);
					}
					if (readerProgress != null) {
						statuBarPaint.setTextAlign(Align.RIGHT);
						float readerProgressX = screenWidth - marginWidth;
						c.drawText(readerProgress, readerProgressX,
								statuBottomY, statuBarPaint);
					}
				}

				/******************************
				 * 画正文内容
				 * 
				 ******************************/
				y = marginHeight;
				// Each baseline is one pitch (fontSize + lineHeight) below the last, starting one
				// pitch below marginHeight; with margin 44, font 40 and spacing 10 the baselines
				// are 94, 144, 194.
				for (String strLine : lines) {
					y += fontSize + lineHeight;
					c.drawText(strLine, marginWidth, y, mPaint);
				}
			}
		} catch (java.lang.OutOfMemoryError e) {
		}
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

	// 设置一页的行数
	private void setLines() {
		// Truncating division; e.g. a height of 1800 px with font 40 and spacing 10 gives 36
		// lines.
		lineCount = (int) (contentHeight / (fontSize + lineHeight));
	}

	public void seekPage(float progress) {
		// progress is a fraction of the file in bytes. The page starts at that raw offset, not at
		// a paragraph start. For UTF-16 the offset is kept on a two-byte boundary.
		buffBegin = (int) (progress * buffLen);
		if (charsetName.startsWith("UTF-16")) {
			// Example: progress 0.5 of a 1003-byte file gives offset 501, cut back to 500.
			buffBegin -= buffBegin % 2;
		}
		lines.clear();
		buffEnd = buffBegin;
		lines = pageDown();
	}

	/**
	 * 设置显示的背景图片(缩放适应屏幕)
	 */
	public void setBgBitmap(Bitmap bookbg) {
		// Scales the bitmap to the screen; when a new copy is made the source is recycled, so
		// callers must not draw it afterwards. On OutOfMemoryError bookBg keeps its earlier value.
		try {
			bookBg = Bitmap.createScaledBitmap(bookbg, screenWidth, // 缩放屏幕宽度
					screenHeigth, true);
			if (bookBg != bookbg) {
				bookbg.recycle();
			}
		} catch (java.lang.OutOfMemoryError e) {

		}
	}

	/**
	 * 设置显示的背景颜色
	 */
	public void setBgColor(int bgcolor) {
		// Recycling the bitmap makes onDraw fall back to bookBgColor; a bitmap taken earlier from
		// getBookBg is recycled too.
		if (bookBg != null && !bookBg.isRecycled()) {
			bookBg.recycle();
			bookBg = null;
		}
		bookBgColor = bgcolor;
	}

	public int applyDimension(int dimension) {
		// Scaled units to pixels, truncated; e.g. 15 at density 2.75 gives 41.
		return (int) (scaledDensity * dimension);
	}

	public void setFontSmaller() {
		// Steps down by 2 scaled units, not below 12, then lays the page out again.
		fontSize -= applyDimension(2);
		fontSize = fontSize > applyDimension(12) ? fontSize
				: applyDimension(12);
		mPaint.setTextSize(fontSize);
		setLines();
		lines.clear();
		// Resetting buffEnd to buffBegin makes pageDown rebuild the page from the same start with
		// the new line count.
		buffEnd = buffBegin;
		lines = pageDown();
	}

	public void setFontLarger() {
		// Steps up by 2 scaled units, capped at 26.
		fontSize += applyDimension(2);
		fontSize = fontSize < applyDimension(26) ? fontSize
				: applyDimension(26);
		mPaint.setTextSize(fontSize);
		setLines();
		lines.clear();
		buffEnd = buffBegin;
		lines = pageDown();
	}

	public void setFontSize(int fontSize) {
		// Takes pixels directly, with no range limit.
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

	public void setFontColor(int fontcolor) {
		// Colors both paints; no relayout is needed because text size is unchanged.
		fontColor = fontcolor;
		mPaint.setColor(fontColor);
		statuBarPaint.setColor(fontColor);
	}

	public void setLineHeight(int lineHeight) {
		this.lineHeight = lineHeight;
		setLines();
		lines.clear();
		buffEnd = buffBegin;
		lines = pageDown();
	}

	/**
	 * Uses the same font lookup and fallback as the constructor, then relays out from buffBegin.
	 */
	public void setTypeface(String typeface, AssetManager mAssets) {
		this.typefaces = typeface;
		Typeface fontType = null;
		if (typefaces.equals("font.ttf")) {
			fontType = Typeface.createFromAsset(mAssets, typefaces);
		} else {
			String fontPath = Environment.getExternalStorageDirectory()
					.getPath() + "/shiyou/font/" + typefaces;
			if (FileManager.exists(fontPath)) {
				fontType = Typeface.createFromFile(fontPath);
			} else {
				fontType = Typeface.createFromAsset(mAssets, "font.ttf");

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
	 * Relayout is needed because the flag changes which blank paragraphs take lines.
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

	public void setOnBookPageFactoryInterface(
			BookPageFactoryInterface mBookPageFactoryInterface) {
	}

	public boolean isfirstPage() {
		return false;
	}

	public boolean islastPage() {
		return false;
	}

	public Bitmap getBookBg() {
		return bookBg;
	}

	StringBuffer str_buff;

	/**
	 * Joins the page's lines with no separators, reusing one StringBuffer that is emptied on each
	 * call.
	 */
	public String getLines() {
		if (str_buff == null) {
			str_buff = new StringBuffer();
		} else {
			str_buff.replace(0, str_buff.length(), "");
		}
		Vector<String> lines = this.lines;
		int length = lines.size();
		for (int i = 0; i < length; i++) {
			str_buff.append(lines.get(i));
		}
		return str_buff.toString();
	}

	public String getFristLines() {
		if (lines != null && lines.size() > 0) {
			return lines.get(0);
		} else {
			return null;
		}
	}

	/**
	 * 进度
	 */
	public String getReaderProgress() {
		// Percentage of bytes consumed through the current page's end, one decimal; e.g. buffEnd
		// 2500 of 10000 gives "25.0".
		float fPercent = 0;
		fPercent = (float) (buffEnd * 1.0 / buffLen);
		DecimalFormat df = new DecimalFormat("#0.0");
		String strPercent = df.format(fPercent * 100);
		return strPercent;
	}
}
