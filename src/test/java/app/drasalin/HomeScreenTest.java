package app.drasalin;

import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    @Before
    public void setUp() {
        Api.fresh();
    }

    @Test
    public void startShowsBestRatedList() {
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        final ListView list = home.findViewById(R.id.bestRated);
        Api.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        assertEquals(10, list.getAdapter().getCount());
    }
}
