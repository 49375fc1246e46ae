/*
 * Binds a list of string maps to list rows: a row view is inflated from voice_item only when the
 * list offers none to reuse, and each row shows the map's filetime, createtime and filepath values
 * in three text views.
 */
package com.ralviria.bfyy.standard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralviria.bfyy.R;

import java.util.List;
import java.util.Map;

public class VoiceAdapter extends BaseAdapter{

	protected static final String TAG ="VoiceAdapter";
	/**
	 * Each entry supplies one row, keyed by filetime, filepath and createtime; getCount and
	 * getView read this list directly, so its size sets the row count.
	 */
	private List<Map<String, String>> voices;
	
	private Context context;
	
	public VoiceAdapter(Context context, List<Map<String, String>> voices){
		this.context = context;
		this.voices = voices;
	}
	
	@Override
	public int getCount() {
		return voices.size();
	}

	@Override
	public Object getItem(int index) {
		return voices.get(index);
	}

	@Override
	public long getItemId(int index) {
		// The id is just the position, so a row's id changes if the list is reordered.
		return index;
	}

	@Override
	public View getView(int index, View v, ViewGroup parent) {
		if(v==null){
			v = LayoutInflater.from(context).inflate(R.layout.voice_item, null);
		}
		String filetime = voices.get(index).get("filetime");
		String filepath = voices.get(index).get("filepath");
		String createtime = voices.get(index).get("createtime");
		TextView voice_length_tv = (TextView)v.findViewById(R.id.voice_length_tv);
		TextView voice_ctreatetime_tv = (TextView)v.findViewById(R.id.voice_ctreatetime_tv);
		TextView voice_filepath_tv = (TextView)v.findViewById(R.id.voice_filepath_tv);
		voice_length_tv.setText(filetime);
		voice_ctreatetime_tv.setText(createtime);
		voice_filepath_tv.setText(filepath);
		return v;
	}
}
