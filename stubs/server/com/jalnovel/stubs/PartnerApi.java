package com.jalnovel.stubs;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Part of the replacement server (stubs/server): a plain stand-in for the partner's sign-in
 * reward ("shake") at shake-partner.example:7089/moneyTree/giveShake. It checks the sign the
 * app computes (md5 of its salt and the query string) and grants one reward per phone a day;
 * the reward is only reported, no partner account exists here.
 */
final class PartnerApi implements StubServer.Api {

	private final Map<String, String> lastShake = new HashMap<String, String>();

	public boolean handle(StubServer.Req req) throws IOException {
		if (!req.path.equals("/moneyTree/giveShake")) {
			return false;
		}
		String phone = req.param("phoneNumber");
		String aiid = req.param("aiid");
		String sign = Data.md5("SIGN_SALT_PLACEHOLDER" + "aiid=" + aiid + "&phoneNumber=" + phone);
		int money = Data.toInt(Data.get().settings.get("shake.money"), 1);
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		synchronized (lastShake) {
			if (!sign.equals(req.param("sign"))) {
				req.json(Json.obj("code", 2, "message", "签名错误"));
			} else if (phone.length() == 0) {
				req.json(Json.obj("code", 3, "message", "手机号为空"));
			} else if (today.equals(lastShake.get(phone))) {
				req.json(Json.obj("code", 1, "message", "今天已经摇过了"));
			} else {
				lastShake.put(phone, today);
				req.json(Json.obj("code", 0, "message", "摇一摇成功，获得" + money + "锐读币"));
			}
		}
		return true;
	}
}
