/*
 * Runs the acceptance form for one plan. The material and supplier pickers hand back ids through
 * onActivityResult, and the request codes route each result to its case. Each photo is copied into
 * the cache directory, queued in the static Bimp.tempSelectBitmap list and shown as a thumbnail.
 * submit checks the required choices, then passes the fields and photo files to UploadUtilsAsync.
 * The photo list is shared static state: onCreate empties it and the photo button caps it at
 * PublicWay.num.
 */
package com.project.clgl;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.project.clgl.bll.User;
import com.project.clgl.util.Bimp;
import com.project.clgl.util.ImageItem;
import com.project.clgl.util.PublicWay;
import com.project.clgl.utility.UploadUtilsAsync;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 验收填写：选材料(YsClSel)、选供应单位(YsGyDwSel)、填写数量等、添加图片，
 * 通过UploadUtilsAsync提交。
 */
public class YanshouDetailInfoActivity extends Activity {
	private final static int REQUEST_CL = 2002; // 选材料
	private final static int REQUEST_DW = 2003; // 选供应单位
	private final static int REQUEST_PHOTO = 2004; // 选图片
	private TextView txtysjhbh, txtyscl, txtysgydw;
	private EditText edtyssl, edtczzjh, edtch, edtshr, edtbz, edtdd, edtsccj, edtpich;
	private Button btnysphoto, btnystj;
	private LinearLayout llysphoto;
	/**
	 * Each stays null until its picker returns; jhsl arrives with the material choice and is sent
	 * unchecked.
	 */
	private String clId, jhsl, dwId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_yanshou_detail_info);
		// 清掉上次选的图片
		Bimp.tempSelectBitmap.clear();

		txtysjhbh = (TextView) findViewById(R.id.txtysjhbh);
		txtyscl = (TextView) findViewById(R.id.txtyscl);
		txtysgydw = (TextView) findViewById(R.id.txtysgydw);
		edtyssl = (EditText) findViewById(R.id.edtyssl);
		edtczzjh = (EditText) findViewById(R.id.edtczzjh);
		edtch = (EditText) findViewById(R.id.edtch);
		edtshr = (EditText) findViewById(R.id.edtshr);
		edtbz = (EditText) findViewById(R.id.edtbz);
		edtdd = (EditText) findViewById(R.id.edtdd);
		edtsccj = (EditText) findViewById(R.id.edtsccj);
		edtpich = (EditText) findViewById(R.id.edtpich);
		btnysphoto = (Button) findViewById(R.id.btnysphoto);
		btnystj = (Button) findViewById(R.id.btnystj);
		llysphoto = (LinearLayout) findViewById(R.id.llysphoto);

		txtysjhbh.setText("计划编号：" + getIntent().getStringExtra("jhbh"));

		txtyscl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(YanshouDetailInfoActivity.this, YsClSel.class);
				startActivityForResult(intent, REQUEST_CL);
			}
		});
		txtysgydw.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(YanshouDetailInfoActivity.this, YsGyDwSel.class);
				startActivityForResult(intent, REQUEST_DW);
			}
		});
		btnysphoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The cap is checked before the picker opens, so a full list never launches it;
				// with a cap of 2, the third press only shows the toast.
				if (Bimp.tempSelectBitmap.size() >= PublicWay.num) {
					Toast.makeText(YanshouDetailInfoActivity.this, "最多只能添加" + PublicWay.num + "张图片！", Toast.LENGTH_SHORT).show();
					return;
				}
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				startActivityForResult(intent, REQUEST_PHOTO);
			}
		});
		btnystj.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 选择页返回时结果码相同，只有带了数据才算选中
		switch (requestCode) {
		case REQUEST_CL:
			// An intent without ClId keeps the previous material, jhsl and label.
			if (data != null && data.getStringExtra("ClId") != null) {
				clId = data.getStringExtra("ClId");
				jhsl = data.getStringExtra("Jhsl");
				txtyscl.setText(data.getStringExtra("Clmc"));
			}
			break;
		case REQUEST_DW:
			if (data != null && data.getStringExtra("DwId") != null) {
				dwId = data.getStringExtra("DwId");
				txtysgydw.setText(data.getStringExtra("Dwmc"));
			}
			break;
		case REQUEST_PHOTO:
			// Unlike the two pickers, the photo case also requires RESULT_OK.
			if (resultCode == RESULT_OK && data != null && data.getData() != null) {
				addPhoto(data.getData());
			}
			break;
		}
	}

	// 读出图片，复制到缓存目录，加入Bimp并显示
	private void addPhoto(Uri uri) {
		try {
			// The whole image is buffered because the same bytes are decoded twice and then
			// written unchanged to the cache file.
			InputStream in = getContentResolver().openInputStream(uri);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			in.close();
			byte[] bytes = out.toByteArray();
			// 只用来显示，大图按比例缩小
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// A bounds-only decode fills outWidth and outHeight without allocating any pixels.
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
			opts.inSampleSize = 1;
			// The sample size doubles until both sides fit in 1024. A 3000×2000 image goes from 1
			// to 2 (1500×1000, still too wide), then to 4 (750×500). If the bytes are not an
			// image, outWidth is -1, the loop never runs and the second decode returns null.
			while (opts.outWidth / opts.inSampleSize > 1024 || opts.outHeight / opts.inSampleSize > 1024) {
				opts.inSampleSize *= 2;
			}
			opts.inJustDecodeBounds = false;
			Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
			if (bitmap == null) {
				Toast.makeText(this, "图片读取失败！", Toast.LENGTH_SHORT).show();
				return;
			}
			// The cached file keeps the original bytes, not the shrunken bitmap; the list size in
			// the name separates two photos taken in the same millisecond.
			File file = new File(getCacheDir(), "ys" + System.currentTimeMillis() + "_" + Bimp.tempSelectBitmap.size() + ".jpg");
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(bytes);
			fos.close();
			ImageItem item = new ImageItem();
			item.imagePath = file.getAbsolutePath();
			// The item is added only after the file is written, so a failed write leaves the list
			// and the cap count unchanged.
			Bimp.tempSelectBitmap.add(item);

			ImageView image = new ImageView(this);
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			image.setImageBitmap(bitmap);
			// This is 100 dp in pixels, for example 200 px at density 2.0; the 4-pixel margins are
			// not scaled.
			int size = (int) (100 * getResources().getDisplayMetrics().density);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
			lp.setMargins(4, 4, 4, 4);
			llysphoto.addView(image, lp);
		} catch (Exception ex) {
			Toast.makeText(this, "图片读取失败！", Toast.LENGTH_SHORT).show();
		}
	}

	private void submit() {
		String sl = edtyssl.getText().toString();
		String error = "";
		// 所有空的必填项一起提示
		if (clId == null || clId.equals("")) {
			error += "验收材料不能为空！\n";
		}
		if (dwId == null || dwId.equals("")) {
			error += "供应单位不能为空！\n";
		}
		if (sl.equals("")) {
			error += "验收数量不能为空！\n";
		}
		// trim drops only the newline after the last message, so three missing fields give exactly
		// three lines.
		if (!error.equals("")) {
			Toast.makeText(this, error.trim(), Toast.LENGTH_SHORT).show();
			return;
		}
		// UploadUtilsAsync逐个读取这些键，值不能为null
		Map<String, String> map = new HashMap<String, String>();
		// CurrentUsername gives an empty string when no account is stored.
		map.put("userName", User.CurrentUsername(this));
		map.put("jhsl", jhsl);
		map.put("clId", clId);
		map.put("gydwval", dwId);
		map.put("slval", sl);
		map.put("czzjhval", edtczzjh.getText().toString());
		map.put("chval", edtch.getText().toString());
		map.put("shrval", edtshr.getText().toString());
		map.put("bzval", edtbz.getText().toString());
		map.put("ddval", edtdd.getText().toString());
		map.put("sccjval", edtsccj.getText().toString());
		map.put("pichval", edtpich.getText().toString());
		ArrayList<File> files = new ArrayList<File>();
		// The files keep the order in which the photos were added, the same order as the
		// thumbnails.
		for (ImageItem item : Bimp.tempSelectBitmap) {
			files.add(new File(item.imagePath));
		}
		// The URL comes from the AddYs string resource; what happens after the reply is left to
		// UploadUtilsAsync.
		new UploadUtilsAsync(this, this, getResources().getString(R.string.AddYs), map, files).execute();
	}
}
