/*
 * Keeps remembered login accounts in one encrypted JSON file at the static filePath. Reads go
 * through readUserFile, which joins and decrypts the file, and then UserListParser. Writes go
 * through UserList.toJson and writeUserFile, which encrypts and overwrites the file. saveSession
 * rebuilds the list with the stored account holding the highest times value first, or the
 * session's account when that value is 0, and keeps up to five entries. getCurrentUser and
 * getLatestUser return the first entry and may copy the list to another external-storage file on a
 * background thread.
 */
package cn.draritro.sdk.util;

import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import cn.draritro.sdk.download.ThreadManager;
import cn.draritro.sdk.entry.Session;
import cn.draritro.sdk.entry.UserInfo;
import cn.draritro.sdk.entry.UserList;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;

public class UserStore {
	private static UserStore instance;
	private static String filePath = "";

	private UserStore(String sdcardFilePath) {
		filePath = sdcardFilePath;
	}

	/**
	 * Builds a new instance, overwriting filePath, unless the current filePath ends with the
	 * requested path. For example, a stored "/sdcard/a/u.dat" and a request for "u.dat" keep the
	 * existing instance.
	 */
	public static UserStore getInstance(String sdcardFilePath) {
		try {
			if (instance == null) {
				synchronized (UserStore.class) {
					instance = new UserStore(sdcardFilePath);
				}
			} else if (!filePath.endsWith(sdcardFilePath)) {
				synchronized (UserStore.class) {
					instance = new UserStore(sdcardFilePath);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return instance;
	}

	public synchronized void saveSession(int type, Session session, Context context) {
		try {
			if (session != null) {
				UserInfo currentUserInfo = new UserInfo(session.userName, session.password);
				if (!TextUtils.isEmpty(session.mobile))
					currentUserInfo.setPhone(session.mobile);
				// Session types 2 and 3 mark the account as phone-registered.
				if (type == 2 || type == 3)
					currentUserInfo.setPhoneReg(true);
				synchronized (filePath) {
					String userFileStr = readUserFile();
					UserList userList = UserListParser.parseUserList(userFileStr);
					UserInfo latestUserInfo;
					ArrayList<UserInfo> listNeedSave = new ArrayList<UserInfo>();
					boolean firstSaved = false;
					int savedUserCount = 0;
					// With a missing, empty or unparsable file, the new list holds only this
					// account, with times 1.
					if (userList == null || userList.getUserList().size() == 0) {
						userList = new UserList();
						currentUserInfo.setTimes(1);
						listNeedSave.add(currentUserInfo);
					} else {
						long latestTimes = 0;
						// Finds the entry with the largest times. On ties the earliest entry wins,
						// because the test is strictly greater.
						latestUserInfo = userList.getUserList().get(0);
						latestTimes = userList.getUserList().get(0).getTimes();
						for (int i = 1; i < userList.getUserList().size(); i++) {
							long times = userList.getUserList().get(i).getTimes(); 
							if (times > latestTimes) {
								latestTimes = times;
								latestUserInfo = userList.getUserList().get(i);
							}
						}
						// When the largest times is 0, the session's own account is treated as the
						// latest, so it goes first.
						if (latestTimes == 0)
							latestUserInfo = currentUserInfo;
						// For the same name, the top entry takes the new password and a times one
						// higher, and the session's account is not appended again. A
						// phone-registered session sets the phone. Otherwise, a stored registered
						// phone that differs from the session's is replaced and its registered
						// flag cleared.
						if (latestUserInfo.getUserName().equals(currentUserInfo.getUserName())) {
							if (currentUserInfo.isPhoneReg()) {
								latestUserInfo.setPhone(currentUserInfo.getPhone());
								latestUserInfo.setPhoneReg(true);
							} else {
								String latestMobile = latestUserInfo.getPhone();
								boolean isLastReg = latestUserInfo.isPhoneReg();
								if (isLastReg && !TextUtils.isEmpty(latestMobile) && !latestMobile.equals(currentUserInfo.getPhone())) {
									latestUserInfo.setPhone(currentUserInfo.getPhone());
									latestUserInfo.setPhoneReg(false);									
								}
							}
							latestUserInfo.setPassword(currentUserInfo.getPassword());
							latestUserInfo.setTimes(latestUserInfo.getTimes() + 1);
							firstSaved = true;
						}
						listNeedSave.add(latestUserInfo);
						// A different account goes second. savedUserCount counts entries after the
						// first one.
						if (!firstSaved) {
							listNeedSave.add(currentUserInfo);
							savedUserCount++;
						}
						for (int i = 0; i < userList.getUserList().size(); i++) {
							// Stops once four entries follow the first, so at most five accounts
							// are written.
							if (savedUserCount > 3)
								break;
							String storedName = userList.getUserList().get(i).getUserName();
							boolean storedPhoneReg = userList.getUserList().get(i).isPhoneReg();
							String storedPhone = userList.getUserList().get(i).getPhone();
							if (!latestUserInfo.getUserName().equals(storedName)) {
								UserInfo storedUser = userList.getUserList().get(i);
								// A stored copy of the session's account is not added again. Its
								// times plus one, and its registered flag when its phone equals
								// the session's, go onto currentUserInfo, which is the same object
								// already appended to listNeedSave.
								if (currentUserInfo.getUserName().equals(storedName)) {
									if (storedPhoneReg && !TextUtils.isEmpty(storedPhone)) {
										if (storedPhone.equals(currentUserInfo.getPhone())) {
											currentUserInfo.setPhone(storedPhone);
											currentUserInfo.setPhoneReg(true);											
										}
									}
									currentUserInfo.setTimes(storedUser.getTimes() + 1);
								} else {
									listNeedSave.add(storedUser);
									savedUserCount++;
								}
							} else {
								// Stored entries with the latest's name, including the latest
								// itself, put a registered phone back on the first entry. When
								// that entry is the same object, it reads the values already
								// updated above.
								if (!storedPhoneReg) {
									// Do nothing...
								} else {
									latestUserInfo.setPhone(storedPhone);
									latestUserInfo.setPhoneReg(true);
								}
							}
						}			
					}
					userList.setUserList(listNeedSave);
					// The whole rebuilt list replaces the file contents, so accounts beyond the
					// cap are dropped.
					writeUserFile(userList.toJson());				
				}
			} else {
				return;
			}
		} catch (Exception e) {
		    e.printStackTrace();
		}
	}

	public synchronized void removeUser(UserInfo userInfo, Context context) {
		try {
			if (userInfo != null) {
				synchronized (filePath) {
					String userFileStr = readUserFile();
					UserList userList = UserListParser.parseUserList(userFileStr);
					if (userList != null) {
						if (userList.getUserList().size() != 0) {
							for (int i = 0; i < userList.getUserList().size(); i++) {
								// Removes entries whose name matches and rewrites the file after
								// each removal. A missing, empty or unparsable file is left
								// untouched.
								if (userInfo.getUserName().equals(userList.getUserList().get(i).getUserName())) {
									userList.getUserList().remove(i);
									writeUserFile(userList.toJson());
								}
							}
						}
					}
				}
			} else {
				return;
			}
		} catch (Exception e) {
		    e.printStackTrace();
		}
	}

	public UserInfo findUser(Context context, String userName) {
		try {
			synchronized (filePath) {
				String userFileStr = readUserFile();
				UserList userList = UserListParser.parseUserList(userFileStr);
				if (!TextUtils.isEmpty(userName) && userList != null && userList.getUserList().size() > 0) {
					for (UserInfo userInfo : userList.getUserList()) {
					    // Returns the first entry whose name matches exactly. An empty name, a
					    // missing or unparsable file, or no match gives null.
					    if (userName.equals(userInfo.getUserName())) {
					    	return userInfo;
					    }
				    }
				} else {
					return null;
				}
			}
		} catch (Exception e) {
		    e.printStackTrace();
		}
		return null;
	}

	/**
	 * 在sdcard中优先导出用户本地保存文件到固定位置
	 * 获取第一个用户
	 * 
	 * @return 第一个用户
	 */
	public UserInfo getCurrentUser(Context context) {
		try {
			synchronized (filePath) {
				String userFileStr = readUserFile();
				UserList userList = UserListParser.parseUserList(userFileStr);
				if (userList != null) {
					migrateToSharedStorage(userList, context);
					// Returns the first entry, which saveSession writes as the latest account. An
					// empty list makes get(0) throw, and the catch turns that into null. The copy
					// started above uses this same UserList object on another thread.
					return userList.getUserList().get(0);
				}
			}
		} catch (Exception e) {
		    e.printStackTrace();
		}
		return null;
	}

	/**
	 * 查找用户名 
	 */
	public UserInfo findUserByName(Context context, String userName) {
		try {
			synchronized (filePath) {
				String userFileStr = readUserFile();
				UserList userList = UserListParser.parseUserList(userFileStr);
				if (!TextUtils.isEmpty(userName) && userList != null && userList.getUserList().size() > 0) {
					for (UserInfo userInfo : userList.getUserList()) {
						// Same lookup as findUser, also returning null for an empty name or no
						// match.
						if (userName.equals(userInfo.getUserName())) {
							return userInfo;
						}
					}
				} else {
					return null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 将用户记录迁移到独立位置，获取第一个用户
	 */
	public UserInfo getLatestUser(Context context) {
		try {
			synchronized (filePath) {
				String userFileStr = readUserFile();
				UserList userList = UserListParser.parseUserList(userFileStr);
				if (userList != null) {
					// Starts the copy to the package-named folder, then returns the first entry.
					// An empty list yields null through the catch.
					migrateToStandalone(userList, context);
					return userList.getUserList().get(0);
				}
			}
		} catch (Exception e) {
		    e.printStackTrace();
		}
		return null;
	}

	/**
	 * 迁移至共用存储空间<br>
	 * 导出文件到外部存储公共目录下的USER.DAT中
	 */
	private void migrateToSharedStorage(UserList userList, Context context) {
		// The copy runs only while the "first" preference is false or absent.
		boolean isfirst = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("first", false);
		if (!isfirst) {
			DebugLog.logObject ("\u7528\u6237\u8fc1\u79fb\u4e2d \u516c\u5171\u6570\u636e\u5e93..");
			ThreadManager.getInstance().execute(new Runnable() {
				@Override
				public void run() {
					String json = userList.toJson(); 
					try {
						// The target is USER.DAT in a fixed folder under the external storage
						// root. Its parent folders are created before the file.
						File dir = new File(Environment.getExternalStorageDirectory() + "/Android/data/3kwan/" + "USER.DAT");
						String path = dir.getParentFile().getAbsolutePath();
						File savefile = new File(path);
						if (!savefile.exists() || !savefile.isDirectory()) {
							savefile.mkdirs();
						}
						// When the path exists but is not a regular file, for example a folder, it
						// is renamed aside with a millisecond suffix and deleted before an empty
						// file is created.
						if (!dir.exists() || !dir.isFile()) {
							File file = new File(dir.getAbsolutePath()+System.currentTimeMillis()); 
							dir.renameTo(file);
							file.delete();
							dir.createNewFile();
						}
						// Overwrites rather than appends, encrypting with the same CipherUtil call
						// and key as the main file.
						FileWriter fileWriter = new FileWriter(dir, false);
						String encrypted = CipherUtil.encrypt(json, "YOUR_16BYTE_KEY!");
						fileWriter.write(encrypted);
						fileWriter.close();
					} catch (Exception e) {
					    e.printStackTrace();
					}
				}
			});
		}
	}
	
	/**
	 * 迁移至新的存储策略
	 * 导出文件到外部存储根目录下以包名命名的目录中
	 */
	public void migrateToStandalone(UserList userList, Context context) {
		// Same flag check and copy as migrateToSharedStorage, but the target is
		// kkk_user_info.properties in a folder named after the app package under the external
		// storage root.
		boolean isfirst = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
				"first", false);
		if (!isfirst) {
			DebugLog.logObject("\u7528\u6237\u8fc1\u79fb\u4e2d\u5230\u72ec\u7acb\u7cfb\u7edf..");
			ThreadManager.getInstance().execute(new Runnable() {

				@Override
				public void run() {
					String json = userList.toJson();
					try {
						File dir = new File(Environment
								.getExternalStorageDirectory()
								+ File.separator
								+ context.getPackageName()
								+ File.separator
								+ "kkk_user_info.properties");
						String path = dir.getParentFile().getAbsolutePath();
						File savefile = new File(path);
						if (!savefile.exists() || !savefile.isDirectory()) {
							savefile.mkdirs();
						}
						if (!dir.exists() || !dir.isFile()) {
							File file = new File(dir.getAbsolutePath()+System.currentTimeMillis()); 
							dir.renameTo(file);
							file.delete();
							dir.createNewFile();
						}
						FileWriter fileWriter = new FileWriter(dir, false);
						String encrypted = CipherUtil.encrypt(json,
								"YOUR_16BYTE_KEY!");
						fileWriter.write(encrypted);
						fileWriter.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	public ArrayList<UserInfo> getUserList() {
		try {
			synchronized (filePath) {
				String userFileStr = readUserFile();
				UserList userList = UserListParser.parseUserList(userFileStr);
				// Returns null when the file is missing, empty or has no "list" array.
				if (userList != null) {
					return  userList.getUserList();
				}
			}
		} catch (Exception e) {
		    e.printStackTrace();
		}
		return null;
	}

	private String readUserFile() {
		String retValue = "";
		try {
			File file = new File(filePath);
			if (file.exists() && file.isFile()) {
				BufferedReader reader = new BufferedReader(new FileReader(file));
				String line = null;
				// Lines are joined without separators before decrypting. A missing file gives "",
				// and an exception returns whatever retValue held then, which may be the
				// undecrypted text.
				while ((line = reader.readLine()) != null) {
					retValue += line;
				}
				reader.close();
				retValue = CipherUtil.decrypt(retValue, "YOUR_16BYTE_KEY!");
			} else {
				retValue = "";
			}
		} catch (Exception e) {
		    e.printStackTrace();
		}
		return retValue;
	}

	private void writeUserFile(String json) {
		try {
			File file = new File(filePath);
			// Everything up to and including the last "/" names the folder created before the
			// file.
			String tempPath = filePath.substring(0, filePath.lastIndexOf("/") + 1);
			File temp = new File(tempPath);
			if (!temp.exists() || !temp.isDirectory()) {
				// 文件夹创建
				temp.mkdirs();
			}
			if (!file.exists() || !file.isFile()) {
				// 文件创建
				file.createNewFile();
			}
			FileWriter fileWriter = new FileWriter(file, false);
			String encrypted = CipherUtil.encrypt(json, "YOUR_16BYTE_KEY!");
			// An empty encryption result still leaves the file empty, because the FileWriter
			// opened above with append false has already truncated it.
			if (!TextUtils.isEmpty(encrypted)) {
				fileWriter.write(encrypted);
			}
			fileWriter.close();
		} catch (Exception e) {
		    e.printStackTrace();
		}
	}
}
