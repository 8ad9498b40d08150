package yuji.jlsite.com.yuji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class YujiTest {

    @Test
    public void startShowsBoardWithBestScoreAndStartOverlay() {
        RuntimeEnvironment.getApplication().getSharedPreferences("yuji", Context.MODE_PRIVATE).edit()
                .putLong("highScore", 42).commit();
        Yuji yuji = Robolectric.setupActivity(Yuji.class);

        assertEquals("Yuji", ((TextView) yuji.findViewById(R.id.app_name)).getText().toString());
        assertEquals("42", ((TextView) yuji.findViewById(R.id.score2)).getText().toString());
        assertTrue(YujiGame.botonStart.isShowing());
    }
}
