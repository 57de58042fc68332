package com.velvatra.filemaster;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import com.velvatra.filemasterlocal.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThanksActivityTest {

    @Test
    public void listsTheTranslatorCredits() {
        ThanksActivity activity = Robolectric.setupActivity(ThanksActivity.class);
        ListView list = (ListView) activity.findViewById(R.id.Listview);
        assertEquals(4, list.getAdapter().getCount());
        TextView name = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.content_txt);
        assertEquals("Alex", name.getText().toString());
    }
}
