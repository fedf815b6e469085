/*
 * Walks the stock screens end to end. It seeds 25 extra stock rows with negative ids, logs in and
 * opens the stock list from the home grid. It then checks paging, the material details of one row,
 * the acceptance record with its two photos, and the full-size gallery view. Last, it checks a
 * stock row with no acceptance record. The static Bimp.viewbitmaps list is shared across screens,
 * which is why it is cleared first and checked for size after the photos are fetched again.
 */
package com.project.clgl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import com.project.clgl.util.Bimp;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class StockTest extends AppTest {

	@Test
	public void stockPagesToDetailsPhotosAndGallery() throws Exception {
		Bimp.viewbitmaps.clear(); // static: earlier screens' photos would shift the indexes
		// older stock rows (lower ids) so that the list has a second page after the seeded 1..3
		sql("INSERT INTO kucun SELECT -X, 'GC001', 'CL004', 5, 0, '' FROM SYSTEM_RANGE(1, 25)");
		login("cly", "123", MaterialemployeeActivity.class);
		TechniqueemployeeActivity home = open(TechniqueemployeeActivity.class);
		GridView tiles = (GridView) home.findViewById(R.id.gvInfo);
		tapChild(tiles, 2); // 库存
		KucunActivity stock = follow(KucunActivity.class);
		List<Map<String, Object>> rows = ReflectionHelpers.getField(stock, "listItems");
		// listItems is read by reflection once, and pages arrive into that same list object, so
		// the lambda polls its size. Of the 28 rows, ids 3, 2, 1 and then -1 down to -22 fill the
		// first 25 with the highest id first, which gives 3, 1 and -22 at indexes 0, 2 and 24.
		waitUntil("first page", () -> rows.size() == 25);
		assertEquals("3 1 -22", rows.get(0).get("kcid") + " " + rows.get(2).get("kcid") + " " + rows.get(24).get("kcid"));
		pull(stock, true);
		// The pull appends the remaining three rows, -23 to -25, so index 27 holds -25.
		waitUntil("next page", () -> rows.size() == 28);
		assertEquals("-25", rows.get(27).get("kcid"));

		tapRow(stock, 0); // kcid 3: CL005, accepted in record 4
		ClInfoActivity cl = follow(ClInfoActivity.class);
		// Details load after the screen opens, so a non-empty material-name field marks them as
		// loaded.
		waitUntil("details", () -> !text(cl, R.id.tvtclmc).isEmpty());
		assertEquals("镀锌钢管 JH2024-027 城南花园项目 安装 DN50 壁厚3.5mm 米", text(cl, R.id.tvtclmc) + " "
				+ text(cl, R.id.tvtjhbh) + " " + text(cl, R.id.tvtgcmc) + " " + text(cl, R.id.tvtzymc) + " "
				+ text(cl, R.id.tvtggdm) + " " + text(cl, R.id.tvtggsm) + " " + text(cl, R.id.tvtjldw));

		click(cl, R.id.btnView);
		KucunInfoView view = follow(KucunInfoView.class);
		ImageView photo = (ImageView) view.findViewById(R.id.imageView1);
		ImageView photo2 = (ImageView) view.findViewById(R.id.imageView2);
		waitUntil("photos", () -> photo.getDrawable() instanceof BitmapDrawable && photo2.getDrawable() instanceof BitmapDrawable);
		assertEquals("金属管业公司 120 ZJ-240308 苏C11111 陈师傅 分两车", text(view, R.id.tvtgydw) + " "
				+ text(view, R.id.tvtyssl) + " " + text(view, R.id.tvtczbh) + " " + text(view, R.id.tvtchehao) + " "
				+ text(view, R.id.tvtsonghuoren) + " " + text(view, R.id.tvtbeizhu));
		// Both bitmaps are kept so that later checks can compare object identity rather than
		// content.
		Bitmap shown = ((BitmapDrawable) photo.getDrawable()).getBitmap();
		Bitmap shown2 = ((BitmapDrawable) photo2.getDrawable()).getBitmap();
		assertEquals("the server's 8x8 photos", "8 8", shown.getWidth() + " "
				+ ((BitmapDrawable) photo2.getDrawable()).getBitmap().getWidth());

		click(view, R.id.imageView1);
		GalleryViewActivity gallery = follow(GalleryViewActivity.class);
		ImageView big = (ImageView) ((ViewGroup) gallery.findViewById(android.R.id.content)).getChildAt(0);
		// The gallery displays the same Bitmap instance that the record screen showed in its first
		// photo.
		assertSame(shown, ((BitmapDrawable) big.getDrawable()).getBitmap());

		// back from the gallery the record is fetched again: its two photos replace the old ones
		comeBack(view);
		// Only newly created bitmaps pass this identity test, so the wait lasts until the refetch
		// has replaced both photos.
		waitUntil("photos again", () -> ((BitmapDrawable) photo.getDrawable()).getBitmap() != shown
				&& ((BitmapDrawable) photo2.getDrawable()).getBitmap() != shown2);
		// Two, not four: after the refetch the static list holds only the new pair.
		assertEquals(2, Bimp.viewbitmaps.size());

		// a stock row without an acceptance record: no photos, so a tap on one opens nothing
		tapRow(stock, 3);
		click(follow(ClInfoActivity.class), R.id.btnView);
		KucunInfoView none = follow(KucunInfoView.class);
		waitForToast("网络通信异常！");
		click(none, R.id.imageView1);
		click(none, R.id.imageView2);
		// With no photos loaded, neither tap on the empty image views starts an activity.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
