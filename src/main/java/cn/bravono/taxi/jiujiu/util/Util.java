/*
 * Holds the app's shared helpers: pattern strings for form input, date formats, update checking
 * and APK download, file scanning and moving, location, phone calls, screen waking and a network
 * check. The update flow runs in four steps: checkUpdate asks PassengerApp.datas on a worker
 * thread and hands the JSON to a main-looper Handler. That handler shows a dialog, startDownload
 * wraps download in a progress dialog, and the downloaded APK is installed only if checkApkCorrect
 * accepts it. Config.updating is the shared flag these methods set and clear so that only one
 * check or download runs at a time.
 */
package cn.bravono.taxi.jiujiu.util;

import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import cn.bravono.taxi.jiujiu.R;
import cn.bravono.taxi.jiujiu.app.PassengerApp;
import cn.bravono.taxi.jiujiu.common.Callback;
import cn.bravono.taxi.jiujiu.common.SDInfo;
import cn.bravono.taxi.jiujiu.common.Toast;
import cn.bravono.taxi.jiujiu.common.Window;
import cn.bravono.taxi.jiujiu.config.Config;

import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;

import org.json.JSONObject;

/**
 * 常用辅助工具
 */
public final class Util {
	// 手机号码
	public static String REGEX_MOBILE = "^1[3|5|8][0-9]{9}$"; 
	// 中文姓名
	public static String REGEX_ZH_NAME = "^[\\u4E00-\\u9FA5\\uF900-\\uFA2D]{2,4}$"; 
	// 身份证
	public static String REGEX_CARD_ID = "^\\d{14}\\d{3}?\\w$";   
	// 车牌号
	public static String REGEX_TAXI_NUM = "^[\\u4E00-\\u9FA5\\uF900-\\uFA2D][A-Za-z][a-zA-Z0-9]{5}$";   
	/**
	 * Matches 2 to 20 characters, each a CJK ideograph, digit or Latin letter.
	 */
	public static String REGEX_COMPANY = "^[\\u4E00-\\u9FA5\\uF900-\\uFA2D0-9a-zA-Z]{2,20}$"; 
	
	/**
	 * Always prints three decimals with at least one integer digit, so 1.5 gives "1.500" and 0.25
	 * gives "0.250".
	 */
	public static DecimalFormat df3 = new DecimalFormat("#0.000");
	// 存储文件的目录
	public static String storePath = Environment.getExternalStorageDirectory() + "/cn.com.bravono/";
	
	static{
		// Runs once on class load, so storePath exists before download or checkUpdate build paths
		// under it.
		File dir = new File(Util.storePath);
		if(!dir.exists()){
			dir.mkdirs();
		}
	}

	/**
	 * Runs the download on an AsyncTask and writes it to a file named name, under storePath when
	 * SDInfo reports a card and in app storage otherwise. resultCallback gets the absolute path
	 * through handle, or a Throwable through error, and complete afterwards in both cases.
	 * progressCallback gets the declared size and the bytes read so far.
	 */
	public static void download(final Context ctx, final String path, final String name, final Callback<String> resultCallback, final Callback<Integer[]> progressCallback){
		new AsyncTask<Object, Integer, String>(){

			@Override
			protected void onProgressUpdate(Integer ... values) {
				// values holds (declared size, bytes so far); the size is -1 when the server sends
				// no length.
				if(progressCallback != null){
					progressCallback.handle(values);
				}
			}
			
			@Override
			protected void onPostExecute(String result) {
				// doInBackground returns the empty string on every failure, so empty means failed
				// and any other value is the file path.
				if(result == null || result.equals("")){
					if(resultCallback != null){
						resultCallback.error(new Throwable("下载升级包失败"));
					}
				}else{
					if(resultCallback != null){
						resultCallback.handle(result);
					}
				}
				if(resultCallback != null){
					resultCallback.complete();
				}
			}
			
			@Override
			protected String doInBackground(Object ... params) {
				// Config.updating is held true while the file is written and set back to false
				// before the later returns.
				Config.updating = true;
				File fileLocal=null;
				InputStream is = null;
				FileOutputStream fos=null;
		        HttpURLConnection hc = null;
		        String error = "";
		        // With notify true, checkSpace posts its own alert to the main thread, so no
		        // message is needed here.
		        boolean spaceEnough = Util.checkSpace(ctx, true);
		        if(!spaceEnough){
		        	return error;
		        }
				if (SDInfo.checkSdcard()) {
					String newfile = Util.storePath + name;
					fileLocal = new File(newfile);
					File parent = fileLocal.getParentFile(); 
					if(parent != null){
						if(!parent.exists()){
							boolean ok = parent.mkdirs();
							if(!ok){
								Config.updating = false;
								return error;
							}
						}
					}
					// An old file of the same name is deleted and recreated so the download starts
					// from an empty file.
					if(fileLocal.exists()){
						boolean del = fileLocal.delete();
						if(!del){
							Config.updating = false;
							return error;
						}else{
							try {
								fileLocal.createNewFile();
							} catch (IOException e) {
								e.printStackTrace();
								Config.updating = false;
								return error;
							}
						}
					}else{
						try {
							fileLocal.createNewFile();
						} catch (IOException e) {
							e.printStackTrace();
							Config.updating = false;
							return error;
						}
					}
					try {
						fos = new FileOutputStream(fileLocal);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						Config.updating = false;
						return error;
					}
				}else{
					// The file saveInMemory writes, in the app's own files.
					fileLocal = ctx.getFileStreamPath(name);
					try {
						fos = SDInfo.saveInMemory(ctx, name);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						Config.updating = false;
						return error;
					}
				}
				try {
					URL url = new URL(path);
					hc = (HttpURLConnection) url.openConnection();
					hc.setRequestMethod("GET");
					hc.connect();
					is = hc.getInputStream();
					int size = hc.getContentLength();
					int downloadSize = 0;
					// Read to the end of the stream, so a reply with no declared length (-1) is
					// taken whole; one that ends before its declared length is a failure.
					byte[] bytes = new byte[8192];
					int readSize;
					while ((readSize = is.read(bytes)) != -1) {
						fos.write(bytes, 0, readSize);
						downloadSize += readSize;
						// Reports after each read of at most 8192 bytes, so a 20000-byte file
						// reports at least three times, ending at (20000, 20000).
						publishProgress(size, downloadSize);
					}
					if (size >= 0 && downloadSize < size) {
						throw new IOException("下载升级包失败");
					}
					fos.flush();
				} catch (Throwable e) {
					e.printStackTrace();
					Config.updating = false;
					return error;
				} finally {
					try {
						if (is != null) {
							is.close();
						}
						if (fos != null) {
							fos.close();
						}
						if (hc != null) {
							hc.disconnect();
						}
					} catch (Throwable e) {
						e.printStackTrace();
						Config.updating = false;
						return error;
					}
				}
				Config.updating = false;
				return fileLocal.getAbsolutePath();
			}
		}.execute();
	}
	
	// 检查存储空间是否足够
	public static boolean checkSpace(final Context ctx, boolean notify){
		// state records why the card was skipped: 0 means the card is short of space and 1 means
		// there is no card. Internal space then decides. A card with room returns true at once; a
		// full card with enough internal space also returns true.
		int state = -1;
		if(SDInfo.hasSDCard()){
			boolean has = SDInfo.hasEnoughAvailableSize();
			if(!has){
				state = 0;
			}else{
				return true;
			}
		}else{
			state = 1;
		}
		boolean enough = SDInfo.hasEnoughAvailableSizeInternal();
		if(!enough){
			if(notify){
				String msg = null;
				if(state == 0){
					msg = "内存卡空间不足，不能下载";
				}else if(state == 1){
					msg = "手机空间不足，不能下载";
				}
				final String msg0 = msg;
				// The alert is posted to the main looper because this runs on the download's
				// background thread.
				new Handler(Looper.getMainLooper()).post(new Runnable(){
					public void run(){
						Window.alert(ctx, msg0);
					}
				});
			}
			return false;
		}
		return true;
	}

	/**
	 * Skips the whole check while Config.updating is true, so a second call during a check or
	 * download does nothing beyond the optional toast. isInfo decides whether the user is told
	 * "checking" and "already latest".
	 */
	public static void checkUpdate(final Application ctx, final int version, final boolean isInfo){
		if(isInfo){
			Toast.show(ctx, "正在检查更新", Toast.LENGTH_LONG);
		}
		if(!Config.updating){
			Config.updating = true;
			final Handler handler = new Handler(Looper.getMainLooper()){
				@Override
				public void handleMessage(Message msg) {
					try {
						JSONObject jobj = (JSONObject) msg.obj;
						// A null result, a failed fetch or a version no newer than the given one
						// ends in the "already latest" branch and clears the flag.
						if(jobj != null && jobj.getInt("version") > version){
							final int newversion = jobj.getInt("version");
							final boolean force = jobj.getBoolean("force");
							String mark = jobj.getString("mark");
							final String path = jobj.getString("path");
							String fileName = null;
							// The file name is the text after the last slash, with ".apk" added if
							// absent, so "a/b/p2" gives "p2.apk". Without a slash, a random
							// five-character name is used.
							int index = path.lastIndexOf("/");
							if(index >= 0){
								fileName = path.substring(index + 1);
								if(!fileName.endsWith(".apk")){
									fileName = fileName + ".apk";
								}
							}
							if(fileName == null){
								fileName =  UUID.randomUUID().toString().substring(0, 5) + ".apk";
							}
							final String fn = fileName;
							// If an APK of that name is already stored, signed like this app and
							// carrying the new version, it is installed directly with no dialog or
							// download.
							boolean correct = checkApkCorrect(ctx, Util.storePath + fileName);
							if(correct){
								int local = getApkVersion(ctx, Util.storePath + fileName);
								if(local == newversion){
									Intent intent = new Intent(Intent.ACTION_VIEW);
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									intent.setDataAndType(Uri.parse("file://" + Util.storePath + fileName), "application/vnd.android.package-archive");
									ctx.startActivity(intent);
									Config.updating = false;
									return;
								}
							}
							AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
							builder.setTitle("升级提示");
							LayoutInflater factory = LayoutInflater.from(ctx);
							View root = factory.inflate(R.layout.update_dialog, null);
							TextView info = (TextView) root.findViewById(R.id.update_info);
							info.setText(mark);
							builder.setView(root);
							// The dialog cannot be dismissed. When force is true there is no
							// "later" button, so downloading is the only choice.
							builder.setCancelable(false);
							builder.setPositiveButton("立即下载", new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface dialog, int which) {
									startDownload(ctx, path, fn);
								}
							});
							if(!force){
								builder.setNegativeButton("暂不升级", new DialogInterface.OnClickListener(){
									public void onClick(DialogInterface dialog, int which) {
										Config.updating = false;
									}
								});
							}
							AlertDialog dialog = builder.create();
							// TYPE_SYSTEM_ALERT lets the dialog show from the Application context
							// without an activity.
							dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
							dialog.show();
						}else{
							if(isInfo){
								Toast.show(ctx, "已经是最新版本", Toast.LENGTH_LONG);
							}
							Config.updating = false;
						}
					} catch (Throwable e) {
						if(isInfo){
							Toast.show(ctx, "已经是最新版本", Toast.LENGTH_LONG);
						}
						Config.updating = false;
						e.printStackTrace();
					}
				}
			};
			// The server call runs off the main thread. Any exception sends a null message, which
			// the handler treats as no update.
			new Thread(){
				public void run(){
					try {
						PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
						JSONObject result = PassengerApp.datas.checkUpdate(pi.versionCode);
						handler.obtainMessage(0, result).sendToTarget();
					} catch (Exception e) {
						e.printStackTrace();
						handler.obtainMessage(0, null).sendToTarget();
					}
				}
			}.start();
		}
	}
	
	// 开始下载升级包
	static void startDownload(final Application context, String path, String name){
		// Set again here because the dialog's download button does not clear the flag; complete
		// clears it once the download ends either way.
		Config.updating = true;
		final ProgressDialog progressDialog = new ProgressDialog(context);
		progressDialog.setIndeterminate(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setCancelable(true);
		progressDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		progressDialog.show();
		download(context, path, name, new Callback<String>(){
			public void handle(String param) {
				try {
					// The file is opened in the installer only when its package name and
					// signatures match the installed app.
					boolean ok = checkApkCorrect(context, param);
					if(ok){
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.setDataAndType(Uri.parse("file://" + param), "application/vnd.android.package-archive");
						context.startActivity(intent);
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
			public void error(Throwable param) {
				Toast.show(context, "下载失败，可能是网络问题", Toast.LENGTH_LONG);
			}
			public void complete() {
				progressDialog.dismiss();
				Config.updating = false;
			}			
		}, new Callback<Integer[]>(){
			public void handle(Integer[] param) {
				// Maps the (declared size, bytes so far) pair from download onto the bar's maximum
				// and position.
				progressDialog.setMax(param[0]);
				progressDialog.setProgress(param[1]);
			}
		});
	}
	
	/**
	 * Returns -1 when the archive cannot be read, because the null PackageInfo throws inside the
	 * try.
	 */
	public static int getApkVersion(Context ctx, String path){
		try {
			PackageInfo pi = ctx.getPackageManager().getPackageArchiveInfo(path, 0);
			return pi.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	/**
	 * Returns true only when the archive parses, names this app's package and carries the same
	 * signature set as the installed copy. Any exception gives false.
	 */
	public static boolean checkApkCorrect(Context ctx, String path){
		boolean correct = false;
    	try {
			PackageManager pm = ctx.getPackageManager();
			PackageInfo pi = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
			if(pi != null && ctx.getPackageName().equals(pi.packageName)){
				PackageInfo installed = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
				correct = sameSignatures(pi.signatures, installed.signatures);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
    	return correct;
	}
	
	/**
	 * Compares as sets of equal length, so [A, B] and [B, A] match. A null or empty array never
	 * matches.
	 */
	private static boolean sameSignatures(Signature[] a, Signature[] b){
		if(a == null || b == null || a.length == 0 || a.length != b.length){
			return false;
		}
		HashSet<Signature> sa = new HashSet<Signature>(Arrays.asList(a));
		return sa.equals(new HashSet<Signature>(Arrays.asList(b)));
	}
	
	public static SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public static SimpleDateFormat f_no_second = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	public static SimpleDateFormat f_time_zh_cn = new SimpleDateFormat("HH时mm分ss秒");
	// 比较date是否在date2的后面
	public static boolean compareTime(String date, String date2){
		// True only when date is strictly later; equal times or text that fails to parse give
		// false.
		long val = compareTimeVal(date, date2);
		return val > 0;
	}
	
	/**
	 * Gives date minus date2 in milliseconds, so strings one second apart give 1000 or -1000. A
	 * parse failure returns 0, the same as equal times.
	 */
	public static long compareTimeVal(String date, String date2){
		try {
			Date d1= f.parse(date);
			long l1=d1.getTime();
			Date d2= f.parse(date2);
			long l2=d2.getTime();
			return l1 - l2;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * Builds a spoken-style time for today or tomorrow, such as 今天下午15时5分 for 3:05 pm today. The
	 * hour is on the 24-hour clock and minutes are not padded. Any other day is formatted with
	 * f_no_second.
	 */
	public static String showTime(Date d){
		String ttsTime = "";
		try {
			 Calendar c=Calendar.getInstance();
			 // Whole days (year and day of the year) are compared, so another month's same day
			 // is not today, and tomorrow may fall in the next month or year.
			 int today = c.get(Calendar.YEAR) * 1000 + c.get(Calendar.DAY_OF_YEAR);
			 c.add(Calendar.DATE, 1);
			 // Day of year never reaches 1000, so each key names one day; after the last day of a
			 // year the key moves to next year's day 1.
			 int tomorrow = c.get(Calendar.YEAR) * 1000 + c.get(Calendar.DAY_OF_YEAR);
		     c.setTime(d);
		     int date = c.get(Calendar.YEAR) * 1000 + c.get(Calendar.DAY_OF_YEAR);
		     int ampm = 0;
		     if (date == today) {
		    	 ttsTime += "今天";
		     } else if (date == tomorrow) {
		    	 ttsTime += "明天";
		     }else{
		    	 return Util.f_no_second.format(d);
		     }
		     ampm = c.get(Calendar.AM_PM);
		     int minutes = c.get(Calendar.MINUTE);
		     if (ampm == Calendar.AM) {
		    	 ttsTime += "上午";
		     } else {
		    	 ttsTime += "下午";
		     }
		     ttsTime += c.get(Calendar.HOUR_OF_DAY);
	         ttsTime += "时";
	         ttsTime += minutes;
	         ttsTime += "分";
		} catch (Exception e) {
			e.printStackTrace();
			return Util.f_no_second.format(d);
		}
        return ttsTime;
	}
	
	public static boolean isCalling(Context ctx){
		TelephonyManager tel = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		// Ringing and off-hook both count as calling.
		return tel.getCallState() != TelephonyManager.CALL_STATE_IDLE;
	}
	
	/**
	 * Tries the GPS provider's last location first, then the network provider's. Degrees are
	 * scaled to integer micro-degrees, so 39.9 becomes 39900000.
	 */
	public static GeoPoint getLastGeoPoint(Context ctx){
		LocationManager lmp = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		Location l =  lmp.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		GeoPoint gp;
		if(l != null){
			gp = new GeoPoint((int)(l.getLatitude()*1E6), (int)(l.getLongitude()*1E6));
		}else{
			l =  lmp.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			// With no last location from either provider there is no point.
			gp = l == null ? null : new GeoPoint((int)(l.getLatitude()*1E6), (int)(l.getLongitude()*1E6));
		}
		return gp;
	}
	
	/**
	 * Reads the whole file decoded as GB2312. Any failure, including a missing file, returns null.
	 */
	public static String readFile(String file){
		InputStreamReader ins = null;
		try {
			// Decoded as a stream, so a character split across two reads stays whole.
			ins = new InputStreamReader(new FileInputStream(file), "gb2312");
			char[] buf = new char[1024];
			StringBuffer sb = new StringBuffer();
			while(true){
				int length = ins.read(buf);
				if(length == -1){
					break;
				}else{
					sb.append(buf, 0, length);
				}
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(ins != null){
				try {
					ins.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}
	
	/**
	 * Walks depth-first and appends matches to the caller's list. A path that is itself a file is
	 * tested by name; a missing path adds nothing.
	 */
	public static void scanFile(String sourceFolder, String suffix, ArrayList<File> resultFiles) {
		File f = new File(sourceFolder);
		if(f.exists()){
			if(f.isFile()){
				if(f.getName().endsWith(suffix)){
					resultFiles.add(f);
				}
				return;
			}
			File[] ff = f.listFiles();
			if(ff != null){
				for (File fn: ff) {
					scanFile(fn.getAbsolutePath(), suffix, resultFiles);
				}
			}
		}
	}
	
   /**
    * Looks only at direct children, not subfolders. A null suffix or a path that is not an
    * existing folder gives false.
    */
   public static boolean hasFile(String sourceFolder, String suffix){
		File f = new File(sourceFolder);
		if (f.exists() && !f.isFile() && suffix != null) {
			for (File file : f.listFiles()) {
				if (file.getName().endsWith(suffix)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Moves matching direct children by rename, deleting any same-named file at the target first.
	 * A null suffix moves everything. The result is false when the source is not a folder, when
	 * the destination is a file, or when any rename fails.
	 */
	public static boolean moveFile(String sourceFolder, String destFolder,
			String suffix) {
		boolean success = false;
		File s = new File(sourceFolder);
		File d = new File(destFolder);
		if (s.exists() && !s.isFile() && !d.isFile()) {
			success = true;
			if (!d.exists()) {
				d.mkdirs();
			}
			for (File file : s.listFiles()) {
				if (suffix == null || file.getName().endsWith(suffix)) {
					File ds = new File(destFolder + File.separator
							+ file.getName());
					if (ds.exists()) {
						ds.delete();
					}
					boolean t = file.renameTo(ds);
					if (!t) {
						success = false;
					}
				}
			}
		}
		return success;
	}
	
	private static HashMap<Integer, MediaPlayer> soundMap = new HashMap<Integer, MediaPlayer>();
	private static ArrayList<Integer> soundLine = new ArrayList<Integer>();
	private static boolean playing = false;
	
	/**
	 * Each call makes a new full wake lock that also turns the screen on. It is not reference
	 * counted and ends on its own after 60 seconds.
	 */
	public static void lightOn(Context ctx){
		PowerManager mPowerManager = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock mWakeLock = mPowerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK 
				| PowerManager.ACQUIRE_CAUSES_WAKEUP, "Util.lightOn");
		mWakeLock.setReferenceCounted(false);
		mWakeLock.acquire(1*60*1000);
	}
	
	private static KeyguardManager keyguardManager;
    private static KeyguardManager.KeyguardLock mKeyguardLock;
    private static Handler keygroundHandler;
    private static Runnable rennableLock = new Runnable(){
    	@Override
		public void run() {
		}
    };
    
    static{
    	// Gives the keyguard handler its own looper, so delayed posts do not need the main thread.
    	HandlerThread mHandlerThead = new HandlerThread("mHandlerThead");
		mHandlerThead.start();
		keygroundHandler = new Handler(mHandlerThead.getLooper());
    }
    
	/**
	 * Acts only while the keyguard is showing. Removing rennableLock before posting it keeps at
	 * most one post pending, due 60 seconds after the latest call.
	 */
	@SuppressWarnings("deprecation")
	public static void unlockKeyguard(Context ctx) {
		keyguardManager = (KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE);
		if (keyguardManager.inKeyguardRestrictedInputMode()) {
			mKeyguardLock = keyguardManager.newKeyguardLock("Util.unlockKeyground");
			mKeyguardLock.disableKeyguard();
			keygroundHandler.removeCallbacks(rennableLock);
            keygroundHandler.postDelayed(rennableLock, 60*1000);
		}
	}
	
	public static void openSpeaker(Context ctx){
		AudioManager audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
		audioManager.setSpeakerphoneOn(true);
	}
	
	/**
	 * num 1 calls at once, num 2 asks first and calls only on 拨打, and any other value does
	 * nothing.
	 */
	public static void isCall(final Context ctx, final String number, final boolean openSpeaker, int num) {
		switch (num) {
		case 1:
			call(ctx, number, openSpeaker);
			break;
		case 2:
			Window.confirm(ctx, "温馨提示：", "是否给乘客拨打电话？",
					new Callback<Object>() {
						@Override
						public void handle(Object param) {
							call(ctx, number, openSpeaker);
						}
					}, new Callback<Object>() {
						@Override
						public void handle(Object param) {
						}
					}, "拨打", "取消");
			break;
		}
	}
	
	/**
	 * Both threads start together, so the call is started after 3 seconds and the speaker is
	 * turned on about 2 seconds later. FLAG_ACTIVITY_NEW_TASK lets ctx be a non-activity context.
	 */
	public static void call(final Context ctx, final String number, final boolean openSpeaker){
		new Thread(){
			public void run(){
				SystemClock.sleep(3000);
				Intent callIntent = new Intent(Intent.ACTION_CALL);  
				callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				callIntent.setData(Uri.parse("tel:" + number));  
				ctx.startActivity(callIntent);  
			}
        }.start();
        if(openSpeaker){
            new Thread(){
    			public void run(){
    				SystemClock.sleep(5000);
    				openSpeaker(ctx);
    			}
            }.start();
        }
	}
	
	/**
	 * Any exception while querying is swallowed and reported as no network.
	 */
	public static boolean isNetworkAvailable(Context context) {
		boolean result = false;
		try {
			ConnectivityManager manger = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = manger.getActiveNetworkInfo();
			if (info != null && info.isConnected()) {
				result = true;
			}
		} catch (Exception e) {
		}
		return result;
	}
	
    public static byte[] decodeSpx2Wav(byte[] data) {
        return data;
    }
}
