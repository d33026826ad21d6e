/*
 * Checks the message tab, which lists what other users did to the signed-in user's works, newest
 * first, with an empty state for guests and for users with nothing. The first test creates a fresh
 * comment as user 10004 and then views as owner 10001. It checks the count against the store and
 * reads individual rows after a forced layout. The second test checks the empty layout and a zero
 * item count.
 */
package com.example.caiyi.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.example.caiyi.AppTestBase;
import com.example.caiyi.MainActivity;
import com.example.caiyi.R;
import com.example.caiyi.repository.VideoInteractionRepository;
import com.example.caiyi.ui.message.ContactsActivity;

import org.junit.Test;

import java.time.LocalDate;

import backend.Store;

public class MessageTest extends AppTestBase {

    @Test
    public void messageTabListsWhatOthersDidToMyVideos() {
        // User 10004 comments on work "7" as itself; switching to 10001, the owner, makes that
        // comment a message to 10001.
        login("13800000004");
        assertNotNull(new VideoInteractionRepository().addComment("7", "好可爱"));
        login("13800000001");

        MainActivity main = launch(MainActivity.class);
        click(main, R.id.nav_message);
        RecyclerView list = main.findViewById(R.id.message_recycler);
        waitUntil("messages", () -> list.getAdapter().getItemCount() > 0);
        long mine = store.messages.stream().filter(m -> m.toUserId == 10001L).count();
        // Seven seeded messages plus the new comment give 8 for user 10001, and the list must show
        // exactly those.
        assertEquals(8, mine);
        assertEquals(mine, list.getAdapter().getItemCount());
        assertEquals(View.GONE, main.findViewById(R.id.empty_layout).getVisibility());

        // Rows must be laid out before findViewHolderForAdapterPosition returns holders for them.
        layOut(list);
        // Row 0 is the comment just added, which also shows today's date, so the list is ordered
        // newest first.
        assertRow(list, 0, "主播星星", "评论了你的作品《狗狗学会开门了》：好可爱");
        assertRow(list, 1, "阿木", "评论了你的作品《猫咪的迷惑行为》：太好笑了哈哈哈");
        assertRow(list, 3, "阿木", "赞了你的作品《办公室的日常》");
        assertRow(list, 6, "主播小鹿", "关注了你");
        assertEquals(LocalDate.now().toString(), text(list.findViewHolderForAdapterPosition(0).itemView, R.id.tv_message_date));

        click(main, R.id.btn_contacts);
        ContactsActivity contacts = next(ContactsActivity.class);
        ViewGroup empty = contacts.findViewById(R.id.contacts_empty_text);
        // The empty text is the second child of the empty container.
        assertEquals("暂无联系人", ((android.widget.TextView) empty.getChildAt(1)).getText().toString());
    }

    @Test
    public void guestAndUserWithoutMessagesSeeTheEmptyState() {
        MainActivity guest = launch(MainActivity.class);
        click(guest, R.id.nav_message);
        waitUntil("guest empty", () -> guest.findViewById(R.id.empty_layout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, guest.findViewById(R.id.message_recycler).getVisibility());

        // User 10005 has no messages, which the last assertion confirms in the store.
        Store.User user = login("13800000005");
        MainActivity main = launch(MainActivity.class);
        click(main, R.id.nav_message);
        waitUntil("user empty", () -> main.findViewById(R.id.empty_layout).getVisibility() == View.VISIBLE);
        assertEquals(0, ((RecyclerView) main.findViewById(R.id.message_recycler)).getAdapter().getItemCount());
        assertEquals(0, store.messages.stream().filter(m -> m.toUserId == user.id).count());
    }

    private static void assertRow(RecyclerView list, int position, String name, String what) {
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        assertEquals(name, text(row, R.id.tv_message_name));
        assertEquals(what, text(row, R.id.tv_message_text));
    }
}
