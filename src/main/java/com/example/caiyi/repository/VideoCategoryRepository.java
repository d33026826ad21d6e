package com.example.caiyi.repository;

import com.example.caiyi.ui.publish.VideoCategoryBottomSheet;

import java.util.ArrayList;
import java.util.List;

/**
 * Publish categories: the feed categories, loaded and parsed by HomeRepository, in server order.
 */
public class VideoCategoryRepository {

    public List<VideoCategoryBottomSheet.Category> getCategories() {
        HomeRepository home = new HomeRepository();
        List<VideoCategoryBottomSheet.Category> categories = new ArrayList<>();
        // getCategories fills the name-to-code map that codeForCategory reads; it ignores the
        // context.
        for (String name : home.getCategories(null)) {
            categories.add(new VideoCategoryBottomSheet.Category(name, home.codeForCategory(name)));
        }
        return categories;
    }
}
