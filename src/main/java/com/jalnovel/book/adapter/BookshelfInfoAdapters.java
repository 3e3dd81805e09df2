/*
 * Fills a bookshelf grid of at least nine cells from a list of Bookinfo, showing each book's cover
 * or, when no cover can be had, its name. Covers are looked up by server id: a file under
 * book_image on external storage is decoded if it exists. If it does not exist and the network
 * check passes, ImageDownloader fills the view while a background thread fetches the same URL and
 * writes it through saveFile. Each returned view is tagged with a map holding the book and
 * position. remove, addTop and replace edit the shared list and then redraw.
 */
package com.jalnovel.book.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalnovel.book.activity.R;
import com.jalnovel.book.entity.Bookinfo;
import com.jalnovel.book.entity.DownloadInfo;
import com.jalnovel.book.util.ImageDownloader;
import com.jalnovel.book.util.Tools;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BookshelfInfoAdapters extends BaseAdapter {
	Context context;
	LayoutInflater inflater;
	List<Bookinfo> info;
	/**
	 * Built once when the class loads; the cover file inside it is named by the book's serverId
	 * with no extension.
	 */
	private final static String ALBUM_PATH = Environment
			.getExternalStorageDirectory() + "/book_image/";
	/**
	 * Reassigned by every getView call for a book with an image URL, so it only holds the most
	 * recently bound cover path.
	 */
	File file;
	String url;
	int id;
	private Bitmap mBitmap;
	PopupWindow popupWindow;
	int i = 1;

	public BookshelfInfoAdapters(Context context, List<Bookinfo> info) {
		this.context = context;
		this.info = info;
		this.inflater = LayoutInflater.from(context);
		Drawable defaultDrawable = context.getResources().getDrawable(
				R.drawable.default_bookcover3);
		mImageDownloader = new ImageDownloader(defaultDrawable);
		mImageDownloader.setMode(ImageDownloader.Mode.CORRECT);
	}

	/**
	 * Passed to every download call; public so the owner can switch it.
	 */
	public boolean mImageDownloaderOpen = true;
	private ImageDownloader mImageDownloader;

	public int getCount() {
		if (info == null) {
			return 0;
		}
		// 至少3行3列，超过时补满最后一行
		int len = info.size();
		// Worked numbers: 4 books give 9 cells, 10 books give 10 + (3 - 1) = 12, and 12 books stay
		// 12.
		if (len > 9) {
			if (len % 3 > 0) {
				len += 3 - len % 3;
			}
		} else {
			len = 9;
		}
		return len;
	}

	/**
	 * Only positions below info.size() have an item; the padding cells counted by getCount have
	 * none.
	 */
	public Object getItem(int position) {
		return info.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {

		// No holder is kept, so every bind repeats the findViewById lookups.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.bookshelf_gridview_item,
					null);
		}
		FrameLayout layout = (FrameLayout) convertView
				.findViewById(R.id.layout_left);
		ImageView image = (ImageView) convertView
				.findViewById(R.id.imageview_book_picture_left);
		TextView text = (TextView) convertView
				.findViewById(R.id.textview_book_name_left);
		ImageView view_z = (ImageView) convertView
				.findViewById(R.id.title_view_z);
		ImageView view_x = (ImageView) convertView
				.findViewById(R.id.title_view_x);
		ImageView view = (ImageView) convertView
				.findViewById(R.id.imageview_book_picture_beijin);
		Bookinfo book;
		// Padding cells keep their view but hide it, and book stays null for them.
		if (position >= info.size()) {
			book = null;
			layout.setVisibility(View.GONE);
		} else {
			book = info.get(position);
			layout.setVisibility(View.VISIBLE);
		}

		if (book != null) {

			// Source -1 and 1 both show view_x; any other value shows view_z.
			switch (book.source) {
			case -1:
				view_x.setVisibility(View.VISIBLE);
				view_z.setVisibility(View.GONE);
				break;
			case 1:
				view_x.setVisibility(View.VISIBLE);
				view_z.setVisibility(View.GONE);
				break;

			default:
				view_z.setVisibility(View.VISIBLE);
				view_x.setVisibility(View.GONE);
				break;
			}
			// A real book with a null or empty name is hidden like a padding cell.
			if ((book.name == null || "".equals(book.name))) {
				layout.setVisibility(View.GONE);
			} else {
				if (book.image_url != null && !"".equals(book.image_url)) {
					final String urls = book.image_url;
					final String filename = Integer.toString(book.serverId);
					boolean wf = Tools.checkNetWorkStatus(context);
					file = new File(ALBUM_PATH, filename);
					if (wf == true) {
						text.setVisibility(View.GONE);
						// With no cached file, the downloader shows the cover now, and the thread
						// below fetches the URL a second time to store it.
						if (!file.exists()) {
							mImageDownloader.download(book.image_url,
									mImageDownloaderOpen, image);
							new Thread(new Runnable() {

								@Override
								public void run() {
									// Once the file is written, later binds for this serverId take
									// the decode-from-file branch; failures are only printed, and
									// an IOException from saveFile lands in the same catch.
									try {
										URL url = new URL(urls);
										InputStream is = url.openStream();
										Bitmap bitmap = BitmapFactory
												.decodeStream(is);
										if (bitmap != null) {
											saveFile(bitmap, filename);
										}
									} catch (MalformedURLException e) {
										e.printStackTrace();
									} catch (IOException e) {
										e.printStackTrace();
									}

								}
							}).start();

						} else {
							Bitmap bm = BitmapFactory.decodeFile(file
									.getAbsolutePath());
							// If the cached file cannot be decoded, the ImageView keeps whatever
							// it showed before.
							if (bm != null) {
								image.setImageBitmap(bm);
							}
						}
					} else {
						// Offline: use the cached cover if it decodes, otherwise the default cover
						// with the book name over it.
						text.setVisibility(View.GONE);
						Bitmap bm = BitmapFactory.decodeFile(file
								.getAbsolutePath());
						if (bm != null) {
							image.setImageBitmap(bm);
						} else {
							image.setImageDrawable(context.getResources()
									.getDrawable(R.drawable.default_bookcover3));
							text.setVisibility(View.VISIBLE);
							text.setText(book.name);
						}
					}
				} else {

					// With no URL, only a previously cached file can supply the cover.
					File file = new File(ALBUM_PATH,
							Integer.toString(book.serverId));
					Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath());
					if (bm != null) {
						image.setImageBitmap(bm);
					} else {
						image.setImageDrawable(context.getResources()
								.getDrawable(R.drawable.default_bookcover3));
						text.setVisibility(View.VISIBLE);
						text.setText(book.name);
					}
				}
			}
		}
		// For padding cells the map's book entry is null.
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("bookInfo", book);
		map.put("position", position);
		convertView.setTag(map);
		return convertView;
	}

	static class ViewHold {
		ImageView image;
		TextView text;
		FrameLayout layout;
	}

	/**
	 * Linear scan; only the first book with a matching serverId is updated, and the grid is not
	 * redrawn.
	 */
	public void setDownlaodinfo(DownloadInfo downloadInfo, int bookServerId) {
		int length = info.size();
		for (int i = 0; i < length; i++) {
			Bookinfo bookInfo = info.get(i);
			if (bookInfo.serverId == bookServerId) {
				bookInfo.downloadInfo = downloadInfo;
				break;
			}
		}
	}

	/**
	 * 删除指定位置的书籍对象
	 * 
	 * @param position
	 * @return
	 */
	public boolean remove(int position) {
		// Returns false only when the list is null.
		boolean is = false;
		if (info != null) {
			info.remove(position);
			notifyDataSetChanged();
			is = true;
		}
		return is;
	}

	/**
	 * 把书放到最上面
	 * 
	 * @param bookinfo
	 */
	public void addTop(Bookinfo bookinfo) {
		info.add(0, bookinfo);
		notifyDataSetChanged();
	}

	/**
	 * 删除指定下标的对象，并把新对象放到最上面
	 * 
	 * @param which
	 *            需要被替换得对象得下标
	 * @param bookinfo
	 *            要替换进来对象
	 */
	public ArrayList<Bookinfo> replace(int which, Bookinfo bookinfo) {
		// The removed book's slot is filled by shifting, then the new book goes in at index 0; the
		// cast requires the list to be an ArrayList.
		info.remove(which);
		info.add(0, bookinfo);
		notifyDataSetChanged();
		return (ArrayList<Bookinfo>) info;
	}

	/**
	 * Reads in 1024-byte chunks until end of stream and closes both streams; the input is not
	 * closed if a read throws.
	 */
	public static byte[] readStream(InputStream inStream) throws Exception {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = -1;
		while ((len = inStream.read(buffer)) != -1) {
			outStream.write(buffer, 0, len);
		}
		outStream.close();
		inStream.close();
		return outStream.toByteArray();

	}

	@SuppressWarnings("deprecation")
	public void saveFile(Bitmap bm, String fileName) throws IOException {
		// The name is trimmed before use; mkdir creates only the last directory level, and an
		// existing file of the same name is overwritten with an 80-quality JPEG.
		String s = fileName.trim();
		File dirFile = new File(ALBUM_PATH);
		if (!dirFile.exists()) {
			dirFile.mkdir();
		}
		File myCaptureFile = new File(ALBUM_PATH + s);
		BufferedOutputStream bos = new BufferedOutputStream(
				new FileOutputStream(myCaptureFile));
		bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);
		bos.flush();
		bos.close();
		return;
	}

}
