package com.mellevia.bruel.igag;

import android.view.View;
import android.widget.ListView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.annotation.Config;

/**
 * The start: the stand-in 9gag server, then GagActivity as the launcher starts it, on a tall screen.
 * Prints each row on the screen once the first page and its images have loaded.
 * Run with: mvn test -Dtest=StartIGag
 */
@Config(qualifiers = "w360dp-h2000dp")
public class StartIGag extends IGagTestBase {
	@Test
	public void start() throws Exception {
		final GagActivity activity = startApp();
		waitForFeed(activity);
		final ListView list = activity.gagsListView;
		// Waits until every row with a visible cell has its image. A row with a hidden cell is the
		// loading footer and is not waited for.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (int i = 0; i < list.getChildCount(); i++) {
					GagActivity.LolViewHolder holder = (GagActivity.LolViewHolder) list.getChildAt(i).getTag();
					if (holder.cell.getVisibility() == View.VISIBLE && !holder.isLoaded) {
						return false;
					}
				}
				return true;
			}
		});
		System.out.println("iGag - section " + activity.getSectionName());
		for (int i = 0; i < list.getChildCount(); i++) {
			GagActivity.LolViewHolder holder = (GagActivity.LolViewHolder) list.getChildAt(i).getTag();
			if (holder.cell.getVisibility() == View.VISIBLE) {
				System.out.println(holder.title.getText() + " | likes " + holder.numOfLikes.getText() + " | dislikes "
						+ holder.numOfUnlikes.getText() + " | image " + (holder.isLoaded ? "loaded" : "not loaded"));
			} else {
				System.out.println("(footer row: loading more)");
			}
		}
	}
}
