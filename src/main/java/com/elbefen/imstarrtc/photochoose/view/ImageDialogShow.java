/*
 * Shows an image in a cancelable, untitled dialog that closes when tapped. startShow puts the
 * default resource in the view, and for a non-empty path hands the path, view and the directory
 * from createFileDir to ImageLoader.
 */
package com.elbefen.imstarrtc.photochoose.view;

import android.app.Activity;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.elbefen.imstarrtc.R;
import com.elbefen.imstarrtc.helper.BaseDialog;
import com.elbefen.imstarrtc.photochoose.ImageLoader;

public class ImageDialogShow
{

	public ImageDialogShow ()
	{
	}

	public static String createFileDir(Activity activity)
	{
		if (android.os.Build.VERSION.SDK_INT >= 24)
		{
			// Installs an empty VM policy on API 24 and later, so no StrictMode VM checks apply.
			android.os.StrictMode.setVmPolicy(new android.os.StrictMode.VmPolicy.Builder().build());
		}

		String packageName = activity.getPackageName();
		// Keeps the leading dot, e.g. "com.elbefen.imstarrtc" gives ".imstarrtc" and path
		// "/Elbefen/.imstarrtc". A package name with no dot makes substring(-1) throw.
		String temp = packageName.substring(packageName.lastIndexOf("."));
		String path = "/Elbefen/" + temp;
		String fileDir;

		// Uses external storage when it is mounted, otherwise the app's internal files directory.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			fileDir = Environment.getExternalStorageDirectory().getPath() + path;
		}
		else
		{
			/*获取/data/data/<application package>/files目录*/
			fileDir = activity.getFilesDir().getPath() + path;
		}

		return fileDir;
	}

	public static void startShow(final Activity activity, String imagePath, int defaultResId)
	{
		LayoutInflater inflater = LayoutInflater.from(activity);
		View selfDefineView = inflater.inflate(R.layout.show_user_face, null);
		ImageView imageView = (ImageView) selfDefineView.findViewById(R.id.show_user_face_img);
		// The default image is set before any load starts; a null imagePath throws at the length
		// check.
		imageView.setImageResource(defaultResId);

		if (imagePath.length() > 0)
		{
			String path = createFileDir(activity);
			ImageLoader.setImageView(imagePath, imageView, path, null);
		}
		else
		{
			imageView.setImageResource(defaultResId);
		}

		final BaseDialog dialog = new BaseDialog(activity, "self_define", BaseDialog.STYLE_WHITE_COLOR_11ABE9, null);
		dialog.setNoTitle();
		dialog.setNoBackground();
		dialog.setSelfDefineView(selfDefineView);
		dialog.setCancelable(true);
		// Tapping the dialog's view dismisses it.
		dialog.mDialogView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dialog.dismiss();
				}
			});
		selfDefineView.setOnTouchListener(new View.OnTouchListener()
			{

				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					// Returning false leaves the touch unconsumed, so normal touch handling
					// continues.
					return false;
				}
			});
		dialog.show();
	}

}
