package jp.dradania.ht.activeauthenticateuser;

parcelable UserAccountInfo;
