/*
 * Saves an account list in the background: doInBackground serializes mAccounts to XML and
 * overwrites the stored file in the security folder, then onPostExecute reports the outcome to the
 * handler as ACCOUNTS_UPDATED.
 */
package jp.dradania.ht.activeauthenticate;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import java.util.List;

import jp.dradania.ht.activeauthenticateuser.UserAccountInfo;

public class UserAccountListUpdate extends AsyncTask<Void, Void, Boolean> {

	public Context context;
	public Handler handler;
	public List<UserAccountInfo> mAccounts;

	public UserAccountListUpdate(Context context) {
		this.context = context;
	}

	public void setHandler(Handler iHandler) {
		handler = iHandler;
	}

	public void setTargetList(List<UserAccountInfo> account) {
		mAccounts = account;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		String result = UserAccountListXMLFileUtility.createXml(mAccounts);

		// Null XML skips the write and reports false.
		return result != null && UserAccountListXMLFileUtility.overwriteUserPasswordFile(
				Util.getSecurityFolderPath(context), result);
	}

	@Override
	protected void onPostExecute(Boolean v) {

		// 更新完了と結果をハンドラへ通知
		Message message = handler.obtainMessage();
		message.what = UserAccountManager.ACCOUNTS_UPDATED;
		message.obj = v;
		handler.sendMessage(message);

	}

}
