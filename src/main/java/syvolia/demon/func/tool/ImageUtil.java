/*
 * Static helpers that download an image into a Bitmap and write a Bitmap to disk as JPEG, each
 * returning null instead of throwing when it fails.
 */
package syvolia.demon.func.tool;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.github.kevinsawicki.http.HttpRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtil
{
	//下载图片，失败时返回 null
	public static Bitmap getImage(String url)
	{
		Bitmap bitmap = null;

		try
		{
			byte[] data = HttpRequest.get(url).bytes();
			// Bytes that are not an image decode to null, so a bad response also ends in null.
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		}
		catch (HttpRequest.HttpRequestException e)
		{
		}

		return bitmap;
	}

	//把图片以 JPEG 存为 dir 下的 name，返回文件路径，失败时返回 null
	public static String saveFile(Bitmap bitmap, String name, String dir)
	{
		String path = null;

		if (bitmap != null)
		{
			try
			{
				// Creates any missing folders on the way; a folder that already exists is fine.
				new File(dir).mkdirs();
				File             file = new File(dir, name);
				FileOutputStream out  = new FileOutputStream(file);

				if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out))
				{
					path = file.getPath();
				}

				out.close();
			}
			catch (IOException e)
			{
			}
		}

		return path;
	}
}
