package cn.valvario.termuc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

  @Test
  public void startListsTheFolder() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertNotNull(activity.getActionBar());
    assertEquals(activity.currentDir.getPath(), activity.pwdView.getText().toString());
    assertEquals(View.VISIBLE, activity.emptyView.getVisibility());
  }
}
