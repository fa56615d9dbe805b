/*
 * Static checks on external storage state and free space, plus a helper that opens a file in
 * app-private storage. Both free-space checks compare against the same 20 MB minimum, one for
 * external storage and one for the data partition.
 */
package cn.bravono.taxi.jiujiu.common;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * 存储卡与手机存储空间的检查
 */
public class SDInfo {
	// 下载升级包至少需要的空间
	private static final long MIN_AVAILABLE_SIZE = 20 * 1024 * 1024;

	/**
	 * 存储卡可读写
	 */
	public static boolean checkSdcard() {
		// Returns true only when storage is mounted read-write; hasSDCard also accepts read-only.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * 有存储卡
	 */
	public static boolean hasSDCard() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	public static boolean hasEnoughAvailableSize() {
		return getAvailableSize(Environment.getExternalStorageDirectory()) >= MIN_AVAILABLE_SIZE;
	}

	public static boolean hasEnoughAvailableSizeInternal() {
		return getAvailableSize(Environment.getDataDirectory()) >= MIN_AVAILABLE_SIZE;
	}

	@SuppressWarnings("deprecation")
	private static long getAvailableSize(File path) {
		try {
			StatFs stat = new StatFs(path.getPath());
			// Casting to long before the multiplication keeps large block counts from overflowing
			// int. Any error, such as a missing path, reports 0 bytes, so the size checks return
			// false.
			return (long) stat.getAvailableBlocks() * stat.getBlockSize();
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * 没有存储卡时保存到手机内存，其他程序(安装器)可读
	 */
	@SuppressWarnings("deprecation")
	public static FileOutputStream saveInMemory(Context ctx, String name) throws FileNotFoundException {
		return ctx.openFileOutput(name, Context.MODE_WORLD_READABLE);
	}
}
