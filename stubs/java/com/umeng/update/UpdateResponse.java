// Stand-in for the Umeng update SDK's UpdateResponse. No update is ever found, so none is built.
package com.umeng.update;

public class UpdateResponse {
}
