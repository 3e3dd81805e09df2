/*
 * Background task that fetches search suggestions over HTTP and shows them in the activity's
 * search drop-down. doInBackground passes the first string parameter, a URL, to fetchSuggestions.
 * That method reads the reply's "s" array into a list, and returns null on a non-200 status or any
 * error. onPostExecute then runs on the UI thread and hands a non-empty list to
 * OWSWallDisplayActivity.showSuggestions. It then opens the drop-down, unless the activity is
 * finishing.
 */
package com.eltatro.integralwall;

import android.os.AsyncTask;

import java.util.ArrayList;

final class SuggestionFetchTask extends AsyncTask {

    SuggestionFetchTask(OWSWallDisplayActivity activity) {
        super();
        this.activity = activity;
    }
    
    protected final Object doInBackground(Object[] params) {
        return fetchSuggestions((String[])params);
    }

    protected final void onPostExecute(Object result) {
        ArrayList list = (ArrayList) result;
        if (list != null) {
            try {
                // A null or empty result and a finishing activity all skip the UI update, so no
                // drop-down is opened on a closing window.
                if ((list.size() > 0) && (!this.activity.isFinishing())) {
                    OWSWallDisplayActivity.showSuggestions(this.activity, list);
                    this.activity.searchInput.showDropDown();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onPostExecute(list);
    }

    private ArrayList fetchSuggestions(String[] params) {
        try {
            org.apache.http.HttpResponse response;
            ArrayList list = new ArrayList();
            org.apache.http.impl.client.DefaultHttpClient client = new org.apache.http.impl.client.DefaultHttpClient();
            org.apache.http.client.methods.HttpGet httpGet = new org.apache.http.client.methods.HttpGet(params[0]);
            org.apache.http.params.BasicHttpParams httpParams = new org.apache.http.params.BasicHttpParams();
            // Read and connect timeouts are both 3000 ms, so a slow server fails the fetch within
            // about three seconds per phase.
            org.apache.http.params.HttpConnectionParams.setSoTimeout(httpParams, 3000);
            org.apache.http.params.HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
            client.setParams(httpParams);
            httpGet.setParams(httpParams);
            response = client.execute(httpGet);
            if (response.getStatusLine().getStatusCode() == org.apache.http.HttpStatus.SC_OK) {
                String body = org.apache.http.util.EntityUtils.toString(response.getEntity());
                // The response is wrapped in a callback call; keep only the JSON between the parentheses
                String json = (String) body.subSequence(body.indexOf("(") + 1, body.indexOf(")"));
                org.json.JSONObject reply = new org.json.JSONObject(json);
                // Only the "s" array is read; for example a body cb({"s":["a","b"]}) yields the
                // list [a, b].
                org.json.JSONArray suggestions = reply.getJSONArray("s");
                for (int i = 0; i < suggestions.length(); i++) {
                    list.add(suggestions.getString(i));
                }
                return list;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // After cancel(true), AsyncTask calls onCancelled instead of onPostExecute, so a
            // failed fetch never reaches the UI.
            cancel(true);
        }
        return null;
    }

    private OWSWallDisplayActivity activity;
    
}
