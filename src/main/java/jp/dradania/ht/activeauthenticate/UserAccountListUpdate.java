package jp.dradania.ht.activeauthenticate;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import java.util.List;

import jp.dradania.ht.activeauthenticateuser.UserAccountInfo;

public class UserAccountListUpdate extends AsyncTask<Void, Void,
		Void> {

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
	protected Void doInBackground(Void... params) {
		String result =
				UserAccountListXMLFileUtility.createXml(mAccounts);

		UserAccountListXMLFileUtility.overwriteUserPasswordFile
				(Util.getSecurityFolderPath(context),result);

		return null;


	}

	@Override
	protected void onPostExecute(Void v) {

		// 更新完了をハンドラへ通知
		Message message = handler.obtainMessage();
		message.what = 3;
		handler.sendMessage(message);

	}

}
