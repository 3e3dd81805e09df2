package com.jalnovel.stubs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Part of the replacement server (stubs/server): plain pages of the web hosts the app opens
 * (help, recommended software, partner site), files under stubs/data/pages/HOST/PATH;
 * a path ending in "/" gives its index.html.
 */
final class PageApi {

	private PageApi() {
	}

	static boolean handle(StubServer.Req req) throws IOException {
		if (req.host.length() == 0 || req.path.contains("..")) {
			return false;
		}
		String path = req.path.endsWith("/") ? req.path + "index.html" : req.path;
		File f = Data.get().file("pages/" + req.host + path);
		if (!f.isFile()) {
			return false;
		}
		String type = path.endsWith(".html") ? "text/html; charset=utf-8" : path.endsWith(".png") ? "image/png" : "application/octet-stream";
		req.send(200, type, Files.readAllBytes(f.toPath()));
		return true;
	}
}
