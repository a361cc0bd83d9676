/*
 * Holds six string fields describing a user account (name, ID, operation authority, two passwords
 * and an enable-setting flag) with getters and setters, and lets the object travel between Android
 * components as a Parcelable or be written with Java serialization. Parceling relies on
 * writeToParcel and the Parcel constructor handling the fields in one fixed order, and CREATOR
 * connects the two.
 */
package jp.dradania.ht.activeauthenticateuser;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class UserAccountInfo implements Parcelable, Serializable {

	private String mUserName;
	private String mUserID;
	private String mUserOperationAuthority;
	private String mPassword1;
	private String mPassword2;
	private String mEnableSettingFlag;

	public UserAccountInfo() {
		this.mUserName = "";
		this.mUserID = "";
		this.mUserOperationAuthority = "";
		this.mPassword1 = "";
		this.mPassword2 = "";
		this.mEnableSettingFlag = "";
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; reordering either side alone
	 * would silently swap values between fields.
	 */
	protected UserAccountInfo(Parcel parcel) {
		this.mUserName = parcel.readString();
		this.mUserID = parcel.readString();
		this.mUserOperationAuthority = parcel.readString();
		this.mPassword1 = parcel.readString();
		this.mPassword2 = parcel.readString();
		this.mEnableSettingFlag = parcel.readString();
	}

	/**
	 * With argument constructor
	 * @param userName
	 * @param userID
	 */
	public UserAccountInfo(String userName,
			String userID,
			String password1,
			String password2,
			String userOperationAuthority,
			String enableSettingFlag) {
		// The parameter order differs from the parcel order, since both passwords come before the
		// authority. Arguments are stored as given, so null stays null, unlike the empty strings
		// set by the no-argument constructor.
		this.mUserName = userName;
		this.mUserID = userID;
		this.mPassword1 = password1;
		this.mPassword2 = password2;
		this.mUserOperationAuthority = userOperationAuthority;
		this.mEnableSettingFlag = enableSettingFlag;
	}

	public String getUserName() {
		return mUserName;
	}

	public String getUserID() {
		return mUserID;
	}

	public String getOperationAuthority() {
		return mUserOperationAuthority;
	}

	public String getPassword1() {
		return mPassword1;
	}

	public String getPassword2() {
		return mPassword2;
	}

	public String getEnableSettingFlag() {
		return mEnableSettingFlag;
	}

	public void setUserName(String mUserName) {
		this.mUserName = mUserName;
	}

	public void setUserID(String mUserID) {
		this.mUserID = mUserID;
	}

	public void setOperationAuthority(String operationAuthority) {
		this.mUserOperationAuthority = operationAuthority;
	}

	public void setPassword1(String password) {
		this.mPassword1 = password;
	}

	public void setPassword2(String password) {
		this.mPassword2 = password;
	}

	public void setEnableSettingFlag(String enableSettingFlag) {
		this.mEnableSettingFlag = enableSettingFlag;
	}

	@Override
	public int describeContents() {
		// Returns 0 because no field holds a file descriptor or other special object.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// The write order here is the contract the Parcel constructor reads back.
		parcel.writeString(mUserName);
		parcel.writeString(mUserID);
		parcel.writeString(mUserOperationAuthority);
		parcel.writeString(mPassword1);
		parcel.writeString(mPassword2);
		parcel.writeString(mEnableSettingFlag);
	}
	
	/**
	 * Android looks up this static field to unmarshal instances; createFromParcel delegates to the
	 * protected Parcel constructor.
	 */
	public static final Parcelable.Creator<UserAccountInfo> CREATOR = new Parcelable.Creator<UserAccountInfo>()
	{
		public UserAccountInfo createFromParcel(Parcel a_parcel) {
			return new UserAccountInfo(a_parcel);
		}

		// Parcelableインタフェースを実装しているクラスに対して、Parcelable[]を作成する。
		@Override
		public UserAccountInfo[] newArray(int size) {
			// Every element of the returned array starts as null.
			return new UserAccountInfo[size];
		}
	};
}
