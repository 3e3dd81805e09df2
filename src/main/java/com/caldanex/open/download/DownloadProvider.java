/*
 * Exposes the table named by DownloadModel.DOWNLOAD under the authority "<package>.authority",
 * matching DownloadModel's URI.
 */
package com.caldanex.open.download;

import com.caldanex.open.util.BaseContentProvider;

public class DownloadProvider extends BaseContentProvider {

	@Override
	public void init() {
        setTableName(DownloadModel.DOWNLOAD);
        setAuthority(this.getContext().getPackageName() + ".authority");
	}
}
