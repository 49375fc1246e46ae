/*
 * Lets the user pick a folder under external storage and copies the file named by the filePath
 * extra into it. showFolders sets currentDir, clears checkedDir and refills folders for the
 * adapter; tapping a row opens that folder, and a checkbox marks at most one folder as the target.
 * OK copies into the checked folder, or into the open folder when none is checked, and closes the
 * screen only when the copy succeeds.
 */
package com.zendetro.mobile.image;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralviria.bfyy.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 另存为：浏览外部存储的文件夹，确定时把"filePath"指定的文件复制到选中的文件夹
 */
public class FileBrowserActivity extends Activity {

	private static String TAG = FileBrowserActivity.class.getCanonicalName();
	private File root;
	private File currentDir;
	private File checkedDir;
	/**
	 * Rows shown by the adapter; below root, the first entry is the parent folder.
	 */
	private List<File> folders = new ArrayList<File>();
	private BaseAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filelist);
		final String filePath = getIntent().getStringExtra("filePath");
		root = Environment.getExternalStorageDirectory();
		ListView listView = (ListView) findViewById(R.id.filelist);
		adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return folders.size();
			}

			@Override
			public Object getItem(int position) {
				return folders.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null)
					convertView = getLayoutInflater().inflate(R.layout.file_row, parent, false);
				final File folder = folders.get(position);
				// A row is the .. entry when it is the parent of the open folder and that folder
				// is not root; it gets the back icon and no checkbox.
				boolean up = folder.equals(currentDir.getParentFile()) && !currentDir.equals(root);
				ImageView icon = (ImageView) convertView.findViewById(R.id.fileicon);
				icon.setImageResource(up ? android.R.drawable.ic_menu_revert : android.R.drawable.ic_menu_more);
				((TextView) convertView.findViewById(R.id.filetext)).setText(up ? ".." : folder.getName());
				CheckBox check = (CheckBox) convertView.findViewById(R.id.file_check);
				check.setVisibility(up ? View.INVISIBLE : View.VISIBLE);
				// The check state is recomputed from checkedDir on every bind, because rows are
				// recycled through convertView.
				check.setChecked(folder.equals(checkedDir));
				check.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// 只能选中一个文件夹
						checkedDir = ((CheckBox) v).isChecked() ? folder : null;
						adapter.notifyDataSetChanged();
					}
				});
				return convertView;
			}
		};
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 打开文件夹
				showFolders(folders.get(position));
			}
		});
		((Button) findViewById(R.id.fileok)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 未选中时保存到当前打开的文件夹
				File target = checkedDir != null ? checkedDir : currentDir;
				File src = new File(filePath);
				try {
					// The copy keeps the source file name; a file of that name already in the
					// target is overwritten.
					copy(src, new File(target, src.getName()));
					Toast.makeText(FileBrowserActivity.this, "图片已保存到" + target.getAbsolutePath(), Toast.LENGTH_SHORT).show();
					finish();
				} catch (IOException e) {
					Log.e(TAG, "save as failed", e);
					Toast.makeText(FileBrowserActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
				}
			}
		});
		((Button) findViewById(R.id.filecancel)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Listing starts at the storage root; this must come after the adapter is created, because
		// showFolders calls notifyDataSetChanged on it.
		showFolders(root);
	}

	/**
	 * 列出文件夹的子文件夹，非根目录时第一行为上一级
	 */
	private void showFolders(File dir) {
		currentDir = dir;
		checkedDir = null;
		folders.clear();
		// Root gets no parent entry, so browsing cannot climb above external storage.
		if (!dir.equals(root))
			folders.add(dir.getParentFile());
		// listFiles returns null for a folder that cannot be read, which leaves only the parent
		// entry.
		File[] files = dir.listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File f : files) {
				if (f.isDirectory() && !f.isHidden())
					folders.add(f);
			}
		}
		adapter.notifyDataSetChanged();
	}

	private static void copy(File src, File dst) throws IOException {
		InputStream in = new FileInputStream(src);
		try {
			OutputStream out = new FileOutputStream(dst);
			try {
				byte[] buf = new byte[8192];
				int n;
				// Copies in 8 KB chunks; the nested finally blocks close the output before the
				// input, even when a write fails.
				while ((n = in.read(buf)) > 0)
					out.write(buf, 0, n);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
