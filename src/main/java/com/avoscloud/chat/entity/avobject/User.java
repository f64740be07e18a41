/*
 * Static helpers that read and write the avatar, gender and location fields on an AVUser.
 */
package com.avoscloud.chat.entity.avobject;

import com.android.dblside.App;
import com.android.dblside.R;
import com.avos.avoscloud.AVUser;

/**
 * 用户字段的读写工具
 */
public class User {
	public static final String AVATAR = "avatar";
	public static final String GENDER = "gender";
	public static final String LOCATION = "location";

	public enum Gender {
		Male, Female
	}

	public static String getAvatarUrl(AVUser user) {
		if (user == null) {
			return null;
		}
		return user.getString(AVATAR);
	}

	/**
	 * Gender is stored as the enum ordinal, so 0 reads as Male and 1 as Female; any other stored
	 * number throws.
	 */
	public static Gender getGender(AVUser user) {
		return Gender.values()[user.getInt(GENDER)];
	}

	public static void setGender(AVUser user, Gender gender) {
		user.put(GENDER, gender.ordinal());
	}

	/**
	 * Any gender other than Male shows the female label.
	 */
	public static String getGenderDesc(AVUser user) {
		return App.getAppContext().getString(getGender(user) == Gender.Male ? R.string.contact_male : R.string.contact_female);
	}
}
