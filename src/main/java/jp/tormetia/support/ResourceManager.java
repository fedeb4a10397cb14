/*
 * Downloads zipped resources from per-type queues stored in SharedPreferences as comma-joined
 * storage paths. startDownload walks the Type constants in order. For each one it downloads the
 * queue head through FileManager, unpacks it into a files directory named after the type, records
 * it as that type's last download, and dequeues it. The success callback starts the next download,
 * so downloads run one at a time until every queue is empty and onComplete fires. A failure goes
 * to onFailureListener and ends the chain with the item still queued.
 */
package jp.tormetia.support;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONObject;
import org.zeroturnaround.zip.NameMapper;
import org.zeroturnaround.zip.ZipUtil;

public class ResourceManager {

	private static String getLastDownloadedResourceKey(Type type) {
		// Gives, for example, "soundsDownloaded".
		return type.name() + "Downloaded";
	}

	public static String getLastDownloadedResource(SharedPreferences sp, Type type) {
		String key = getLastDownloadedResourceKey(type);
		return sp.getString(key, "");
	}

	private static void saveLastDownloadedResource(SharedPreferences sp, Type type, String value) {
		sp.edit().putString(getLastDownloadedResourceKey(type), value).apply();
	}

	private static String getNextDownloadQueueKey(Type type) {
		return type.name() + "Queue";
	}

	private static String getNextDownloadPath(SharedPreferences sp, Type type) {
		String key = getNextDownloadQueueKey(type);
		// An empty stored queue splits into one empty string, not an empty array, which is why
		// nextDownload also checks for an empty path.
		String[] ary = sp.getString(key, "").split(",");
		if (ary.length == 0) return null;
		return ary[0];
	}

	private static String dequeueNextDownloadPath(SharedPreferences sp, Type type) {
		String key = getNextDownloadQueueKey(type);
		// This is called only after the head of a non-empty queue has downloaded. Removing the
		// head and saving the rest shortens the stored string by one path.
		ArrayList<String> ary = new ArrayList<>(Arrays.asList(sp.getString(key, "").split(",")));
		String head;
		if (ary.size() == 0) {
			head = null;
		} else {
			head = ary.remove(0);
			saveNextDownloadQueue(sp, type, ary);
		}
		return head;
	}

	/**
	 * The queue as a list; an empty queue is an empty list.
	 */
	public static ArrayList<String> getDownloadList(SharedPreferences sp, Type type) {
		String queue = sp.getString(getNextDownloadQueueKey(type), "");
		// The isEmpty test avoids the single empty-string entry that splitting "" would produce.
		return queue.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(queue.split(",")));
	}

	public static void saveNextDownloadQueue(SharedPreferences sp, Type type,
											 ArrayList<String> valueList) {
		// Str.implode turns an empty list into an empty string, which reads back as an empty
		// queue.
		sp.edit().putString(getNextDownloadQueueKey(type), Str.implode(valueList, ",")).apply();
	}

	private static String getCheckedVersionKey() {
		return "Checked";
	}

	public static String getCheckedVersion(SharedPreferences sp) {
		String key = getCheckedVersionKey();
		// Returns "0" until a version has been saved.
		return sp.getString(key, "0");
	}

	public static void saveCheckedVersion(SharedPreferences sp, String value) {
		sp.edit().putString(getCheckedVersionKey(), value).apply();
	}

	private static String getDownloadingKey() {
		return "IsDownloading";
	}

	public static boolean isDownloading(SharedPreferences sp) {
		String key = getDownloadingKey();
		return sp.getBoolean(key, false);
	}

	public static void saveDownloading(SharedPreferences sp, boolean value) {
		sp.edit().putBoolean(getDownloadingKey(), value).apply();
	}

	private static String getQueueDownloadingKey() {
		return "IsQueueDownloading";
	}

	public static boolean isQueueDownloading(SharedPreferences sp) {
		String key = getQueueDownloadingKey();
		return sp.getBoolean(key, false);
	}

	public static void saveQueueDownloading(SharedPreferences sp, boolean value) {
		sp.edit().putBoolean(getQueueDownloadingKey(), value).apply();
	}

	public interface OnCompleteListener {
		void onComplete();
	}

	/**
	 * @param urlStr ダウンロード元パス。一時ファイル名は / をアンダースコアに置き換えたものになる。
	 * @param type
	 */
	@SuppressLint("SetWorldReadable")
	private static void download(Context context, SharedPreferences sp, String urlStr,
								 Type type, OnCompleteListener onCompleteListener,
								 OnFailureListener onFailureListener) {
		// The temporary file sits in the app files directory, with slashes replaced: "a/b.zip"
		// becomes "a_b.zip".
		File tmpFilePath = context.getFileStreamPath(urlStr.replace("/", "_"));
		FileManager.download(urlStr, tmpFilePath, result -> {
			File resourceDir = context.getFileStreamPath(type.name());
			// Read and execute (directory traversal) are granted to all users, not just the owner,
			// because ownerOnly is false.
			resourceDir.setReadable(true, false);
			resourceDir.setExecutable(true, false);
			final NameMapper nameMapper = FileNameMapper.getInstance();
			UnpackerEx iterator = new UnpackerEx(resourceDir, nameMapper);
			// ZipUtil.iterate passes each entry of the temporary zip to UnpackerEx, which is built
			// with the target directory and the name filter.
			ZipUtil.iterate(tmpFilePath, iterator);
			tmpFilePath.delete();
			saveLastDownloadedResource(sp, type, urlStr);
			// 終わったらキューから削除
			String lastDownloadedPath = dequeueNextDownloadPath(sp, type);
			if (!urlStr.equals(lastDownloadedPath)) {
				Log.d("RManager",
					  "value (" + urlStr + ") is not equals what started download (" +
						  lastDownloadedPath + ")");
			}
			// Continuing the chain from the success callback is what keeps the downloads strictly
			// sequential.
			nextDownload(context, sp, type, onCompleteListener, onFailureListener);
		}, onFailureListener);
	}

	/**
	 * 最初のアイテムタイプのキューからダウンロードを開始する
	 */

	public static void startDownload(Context context, SharedPreferences sp,
									 OnCompleteListener onCompleteListener,
									 OnFailureListener onFailureListener) {
		Type type = Type.first();
		nextDownload(context, sp, type, onCompleteListener, onFailureListener);
	}


	/**
	 * typeに対応するキューに次があればダウンロードを開始する。なければ次のタイプを参照し、最後まで到達したらonCompleteを呼ぶ。
	 *
	 * @param context
	 * @param sp
	 * @param type
	 */
	private static void nextDownload(Context context, SharedPreferences sp, Type type,
									 OnCompleteListener onCompleteListener,
									 OnFailureListener onFailureListener) {
		// キューの次があれば実行する。
		String nextPath = getNextDownloadPath(sp, type);
		// A null or empty head means this type's queue has nothing left.
		if (nextPath != null && !nextPath.isEmpty()) {
			download(context, sp, nextPath, type, onCompleteListener, onFailureListener);
			return;
		}
		// なければ次のアイテムタイプのキューを参照する。
		Type nextType = type.next();
		// next() returns null after the last constant, so with only sounds defined, a single empty
		// queue completes the run.
		if (nextType == null) {
			// ここまでくればダウンロード完了
			onCompleteListener.onComplete();
			return;
		}
		nextDownload(context, sp, nextType, onCompleteListener, onFailureListener);
	}

	/**
	 * アイテムの整数値とパスの対応を返す。 それぞれのアイテムごとに最新にダウンロードされたパスを返す。
	 */

	public static String getVersionMap(SharedPreferences sp) {
		HashMap<String, String> map = new HashMap<>();
		Type type = Type.first();
		do {
			// With only sounds defined, the JSON has the single key "1", whose value is an empty
			// string if nothing has been downloaded yet.
			map.put(type.value + "", getLastDownloadedResource(sp, type));
			type = type.next();
		} while (type != null);
		return new JSONObject(map).toString();
	}

	public enum Type {
		sounds(1);
		int value;

		Type(int i) {
			value = i;
		}

		public static Type first() {
			return Type.values()[0];
		}

		public static Type get(int i) {
			for (Type item : values()) {
				if (i == item.value) {
					return item;
				}
			}
			// Returns null for a value that no constant carries.
			return null;
		}

		public Type next() {
			int next = ordinal() + 1;
			// Returns null past the last constant; this ends the walks in nextDownload and
			// getVersionMap.
			if (next == values().length) return null;
			return Type.values()[next];
		}
	}
}
