/*
 * Coupon search filter bar with three dropdown columns: area (pg1/button1), coupon category plus
 * subcategory (pg2/button2) and sort order (pg3/button3). onViewInflated loads the subcategories,
 * builds the four sort options and wires each column through the DropdownFilterBar setup helpers.
 * applyUri later restores all three columns and their filter params from an incoming Uri. It reads
 * sortOptions, which onViewInflated creates, so it must run after inflation.
 */
package cn.dordator.lbs.widget;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.Toast;

import cn.dordator.lbs.AppContext;
import cn.dordator.lbs.R;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.UIHelper;
import cn.dordator.lbs.common.Utils;
import cn.dordator.lbs.entity.Category;
import cn.dordator.lbs.entity.base.Nameable;
import cn.dordator.lbs.entity.base.QueriableEntity;

import com.androidquery.AQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CouponListFilterBar extends DropdownFilterBar {

    /**
     * Built in initJoinPoints; entry 0 is the default used when the Uri names no known sort.
     */
    private List<QueriableEntity> sortOptions;

    /**
     * Filled from Category.getSubCategories and then given CATEGORY_ALL under key 0.
     */
    private SparseArray<Category> subCategories;


    public CouponListFilterBar(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void applyUri(final Uri uri) {
        restorePositionSelection(
                uri,
                (ParallelCascadeList) query.find(R.id.pg1).getView(),
                query.find(android.R.id.button1)
        );
        restoreSelection(
                uri,
                (ParallelCascadeList) query.find(R.id.pg2).getView(),
                query.find(android.R.id.button2)
        );
        restoreSelectedEntity(
                uri,
                (ParallelCascadeList) query.find(R.id.pg3).getView(),
                query.find(android.R.id.button3),
                sortOptions,
                sortOptions.get(0)
        );
    }

    @Override
    protected void onViewInflated(final Context context) {
        super.onViewInflated(context);
        subCategories = Category.getSubCategories(context);

        // With no subcategories the bar shows an error toast and finishes the host activity; the
        // context is cast, so it must be an Activity.
        if (0 == subCategories.size()) {
            UIHelper.showToastRes(getContext(), R.string.error_read_data, Toast.LENGTH_LONG);
            ((Activity) getContext()).finish();
        }

        subCategories.append(0, Category.CATEGORY_ALL);
        initJoinPoints();

        setupPositionCascade(
                (ParallelCascadeList) query.find(R.id.pg1).getView(),
                query.find(android.R.id.button1)
        );
        setupCategoryCascade(
                (ParallelCascadeList) query.find(R.id.pg2).getView(),
                query.find(android.R.id.button2)
        );
        setupSimpleCascade(
                (ParallelCascadeList) query.find(R.id.pg3).getView(),
                query.find(android.R.id.button3),
                sortOptions
        );
    }

    /**
     * Category.create yields the chosen levels keyed from 0. The button shows the deepest level's
     * name, level 0 is stored under sort, and level 1, when present, under sub_category.
     */
    protected void restoreSelection(
            final Uri uri,
            final ParallelCascadeList pg2,
            final AQuery button2
    ) {
        final SparseArray<Category> selections = Category.create(uri);

        button2.text(selections.get(selections.size() - 1).getName());
        pg2.setSelectedItems(selections);
        putFilterParam("sort", selections.get(0).toUriQuery());

        if (1 < selections.size()) {
            putFilterParam("sub_category", selections.get(1).toUriQuery());
        }
    }

    protected void setupCategoryCascade(
            final ParallelCascadeList pg2,
            final AQuery button2
    ) {
        pg2.setCascade(
                new ParallelCascadeList.CascadeData() {
                    @Override
                    public Collection getChildren(final List list) {
                        return buildChildren(list);
                    }

                    public final <T extends Nameable<?>> List<T> buildChildren(final List<T> selections) {
                        final List<T> results;

                        // Level 0 lists the top categories kept in memory under
                        // app.data._base_coupon_type. Level 1 lists the subcategories of the
                        // chosen parent. Deeper levels are empty, matching the maxLevel of 2
                        // passed below.
                        switch (selections.size()) {
                            case 0:
                                results = Q.cast(Category.create((List) Q.cast(AppContext.getFromMemory("app.data" +
                                        "._base_coupon_type"))));
                                break;
                            case 1: {
                                final List<Category> categories = new ArrayList<>();
                                final int parent;

                                parent = Utils.toInt(selections.get(0).getId());

                                // For a parent id above 0, an all-of-parent entry (id 0, under the
                                // sub_category key) comes first; for parent 5, that entry is
                                // followed by every subcategory whose parentId is 5.
                                if (0 < parent) {
                                    categories.add(
                                            new Category(
                                                    0,
                                                    parent,
                                                    Category.getAllCategoryTitle(selections.get(0).getName()),
                                                    "sub_category"
                                            )
                                    );
                                }

                                for (int i = 0; i < subCategories.size(); ++i) {
                                    final Category category = subCategories.valueAt(i);
                                    if (parent == category.getParentId()) {
                                        categories.add(category);
                                    }
                                }

                                results = Q.cast(categories);
                            }
                            break;
                            default:
                                results = new ArrayList<>();
                        }
                        return results;
                    }
                },
                new ParallelCascadeList.Callback() {
                    @Override
                    public void onComplete(final List<? extends Nameable<?>> selections) {
                        // Each chosen level is stored under its own query key, and empty queries
                        // remove that key. The button then shows the deepest name before listeners
                        // are told.
                        for (final Nameable<?> nameable : selections) {
                            final Category category = Q.cast(nameable);
                            putFilterParam(
                                    category.getQueryKey(),
                                    category.toUriQuery()
                            );
                        }
                        button2.text(selections.get(selections.size() - 1).getName());
                        notifyFilterChanged();
                    }
                },
                2
        );
    }

    private void initJoinPoints() {
        sortOptions = new ArrayList<>();
        // The default entry has an empty value, so choosing or restoring it removes orderby from
        // the params rather than storing an empty order.
        sortOptions.add(new QueriableEntity("", "默认排序", "orderby"));
        sortOptions.add(new QueriableEntity("distance ASC", "距离最近", "orderby"));
        sortOptions.add(new QueriableEntity("created_at DESC", "最新发布", "orderby"));
        sortOptions.add(new QueriableEntity("hot DESC", "热门下载", "orderby"));

    }

    @Override
    protected String getUriAction() {
        return "coupon_search";
    }
}
