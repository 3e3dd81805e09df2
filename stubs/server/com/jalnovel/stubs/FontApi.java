package com.jalnovel.stubs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/**
 * Part of the replacement server (stubs/server): the font list of fonts.example.
 * /androidAPI/font/typeface.xml lists stubs/data/fonts.txt in the form LzBookTypeface.parserXML
 * reads (one id element per font, its first attribute the id); the font files and preview
 * images it names are served below /androidAPI/font/.
 */
final class FontApi implements StubServer.Api {

	private static final String BASE = "/androidAPI/font/";

	public boolean handle(StubServer.Req req) throws IOException {
		if (!req.path.startsWith(BASE)) {
			return false;
		}
		Data d = Data.get();
		String name = req.path.substring(BASE.length());
		if (name.equals("typeface.xml")) {
			StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<typefaces>\n");
			for (Map<String, String> f : d.fonts) {
				sb.append("  <id value=\"").append(f.get("id")).append("\">\n");
				sb.append("    <serverId>").append(f.get("id")).append("</serverId>\n");
				sb.append("    <name>").append(xml(f.get("name"))).append("</name>\n");
				sb.append("    <downloadPath>").append(xml(f.get("file"))).append("</downloadPath>\n");
				sb.append("    <fontsize>").append(size(d.file("fonts/" + f.get("data")).length())).append("</fontsize>\n");
				sb.append("    <image>").append(xml(f.get("image"))).append("</image>\n");
				sb.append("  </id>\n");
			}
			sb.append("</typefaces>\n");
			req.send(200, "text/xml; charset=utf-8", sb.toString().getBytes(StandardCharsets.UTF_8));
			return true;
		}
		for (Map<String, String> f : d.fonts) {
			File file = null;
			String type = null;
			if (name.equals(f.get("file"))) {
				file = d.file("fonts/" + f.get("data"));
				type = "font/ttf";
			} else if (name.equals(f.get("image"))) {
				file = d.file("images/" + new File(name).getName());
				type = "image/png";
			}
			if (file != null && file.isFile()) {
				req.file(type, Files.readAllBytes(file.toPath()));
				return true;
			}
		}
		return false;
	}

	private static String size(long bytes) {
		return bytes >= 100 * 1024 ? String.format("%.1fM", bytes / 1048576.0) : (bytes + 1023) / 1024 + "K";
	}

	private static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
