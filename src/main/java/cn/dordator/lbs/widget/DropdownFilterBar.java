/*
 * Shared logic for dropdown filter bars. Each column is a ParallelCascadeList paired with a button
 * label, and each choice is stored in params as a key mapped to a query fragment. Subclasses call
 * the setup helpers after inflation to supply each level's children and a completion callback, and
 * the restore helpers to rebuild labels, list selections and params from a Uri. On a completed
 * choice, applyFilter or notifyFilterChanged resets the dialog mode and passes buildUri's result
 * to uriChangeListener.
 */
package cn.dordator.lbs.widget;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;

import cn.dordator.lbs.AppContext;
import cn.dordator.lbs.R;
import cn.dordator.lbs.bean.CityAreaTree;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.StringUtils;
import cn.dordator.lbs.entity.Position;
import cn.dordator.lbs.entity.base.Nameable;
import cn.dordator.lbs.entity.base.Queriable;
import cn.dordator.lbs.entity.base.QueriableEntity;

import com.androidquery.AQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 筛选框的处理操作
 */
public abstract class DropdownFilterBar extends LsAbstractFilterBar {

    /**
     * Values are whole query fragments, not bare values, because buildUri joins only the values
     * with &.
     */
    protected final Map<String, String> params;

    /**
     * get(i) looks up by key, not position, so selections must be keyed 0 to size-1. Empty
     * fragments are skipped: levels with queries X and empty give X alone.
     */
    protected String toQueryString(final SparseArray<? extends Queriable> selections) {
        final List<String> queryStrings = new ArrayList<>();
        String query;

        for (int i = 0; i < selections.size(); ++i) {
            query = selections.get(i).toUriQuery();

            if (!TextUtils.isEmpty(query)) {
                queryStrings.add(query);
            }
        }
        return StringUtils.join(queryStrings, "&");
    }

    public DropdownFilterBar(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        params = new HashMap<>();
    }

    /**
     * 恢复已选定的实体
     *
     * @param uri        页面打开的标记的过滤信息
     * @param list       列表数据
     * @param button     按钮
     * @param entities   可以选择的实体
     * @param defaultOne 找不到选中项时使用的默认项
     */
    protected void restoreSelectedEntity(
            final Uri uri,
            final ParallelCascadeList list,
            final AQuery button,
            final List<QueriableEntity> entities,
            final QueriableEntity defaultOne
    ) {
        final SparseArray<QueriableEntity> selections = new SparseArray<>();

        // Any exception from findOneFromUri falls back to defaultOne, so exactly one entry sits at
        // key 0 and the button is never left unlabelled.
        try {
            selections.put(0, QueriableEntity.findOneFromUri(uri, entities));
        } catch (final Exception e) {
            selections.put(0, defaultOne);
        }

        list.setSelectedItems(selections);
        final QueriableEntity selectedEntity = selections.get(selections.size() - 1);
        button.text(selectedEntity.getName());
        putFilterParam(selectedEntity.getQueryKey(), selectedEntity.toUriQuery());
    }

    /**
     * 恢复选中的地区
     */
    protected void restorePositionSelection(
            final Uri uri,
            final ParallelCascadeList list,
            final AQuery button
    ) {
        final String result;

        final SparseArray<Position> selections = Position.create(uri);

        // When isHefeiCity is true the area picker has two levels, so the selection is padded to
        // two. With none, a default position plus POSITION_ALL is used and the default's name
        // shown. With one, an all entry named after that district is added and the district name
        // shown.
        if (AppContext.isHefeiCity()) {
            switch (selections.size()) {
                case 0:
                    final Position defaultPosition = new Position();
                    selections.append(0, defaultPosition);
                    selections.append(1, Position.POSITION_ALL);
                    result = defaultPosition.getName();
                    break;
                case 1:
                    selections.append(1, Position.getPostionAllByName(selections.get(0).getName()));
                    result = selections.get(0).getName();
                    break;
                default:
                    result = selections.get(selections.size() - 1).getName();
            }
        } else {
            // Other cities have one level, and a default Position fills it when the Uri names
            // none.
            if (0 == selections.size()) {
                selections.append(0, new Position());
            }
            result = selections.get(selections.size() - 1).getName();
        }

        button.text(result);
        list.setSelectedItems(selections);
        // The area param joins every level's non-empty query with &, replacing any earlier area
        // value.
        putFilterParam("area", toQueryString(selections));
    }


    /**
     * 设置地区选择方式
     *
     * @param list   列表数据
     * @param button 按钮
     */
    protected void setupPositionCascade(
            final ParallelCascadeList list,
            final AQuery button
    ) {
        final ParallelCascadeList.CascadeData cascadeData;
        final int maxLevel;
        if (AppContext.isHefeiCity()) {
            maxLevel = 2;

            cascadeData = new ParallelCascadeList.CascadeData() {
                @Override
                public <T extends Nameable<?>> Collection<T> getChildren(final List<T> data) {
                    switch (data.size()) {
                        case 0: // 在区片级别
                            return Q.cast(Position.create(CityAreaTree.getDistrictList(true)));
                        case 1:
                            // Level 1 lists the positions inside the area id of the district
                            // picked at level 0.
                            return Q.cast(CityAreaTree.getPositions(((Position) data.get(0)).getAreaId(), true));
                        default:
                            return new ArrayList<>();
                    }

                }
            };
        } else {
            maxLevel = 1;

            cascadeData = new ParallelCascadeList.CascadeData() {
                @Override
                public Collection getChildren(final List data) {
                    return buildChildren(data);
                }

                public final <T extends Nameable<?>> List<T> buildChildren(final List<T> data) {
                    switch (data.size()) {
                        case 0: // 在区片级别
                            return Q.cast(
                                    Position.create((List) AppContext.getFromMemory("app.data._base_districts2"))
                            );
                        default:
                            return new ArrayList<>();
                    }
                }
            };
        }

        list.setCascade(
                cascadeData,
                new ParallelCascadeList.Callback() {
                    @Override
                    public void onComplete(final List<? extends Nameable<?>> selections) {
                        // The label is the deepest level with a non-empty query; when no level has
                        // a query, the first level's name is shown instead.
                        final StringBuilder params = new StringBuilder();
                        String result = "";

                        for (final Nameable<?> nameable : selections) {
                            final Position position = Q.cast(nameable);
                            final String query = position.toUriQuery();
                            if (!TextUtils.isEmpty(query)) {
                                result = position.getName();
                                if (!TextUtils.isEmpty(params.toString())) {
                                    params.append("&");
                                }
                                params.append(query);
                            }
                        }
                        button.text(TextUtils.isEmpty(result) ? selections.get(0).getName() : result);
                        applyFilter("area", params.toString());
                    }
                },
                maxLevel
        );

    }

    /**
     * 设置了一个点击项目之后就将收起对话框的CascadeData和Callback。
     */
    protected void setupSimpleCascade(
            final ParallelCascadeList list,
            final AQuery button,
            final List<QueriableEntity> entities
    ) {
        list.setCascade(
                new ParallelCascadeList.CascadeData() {
                    @Override
                    public Collection getChildren(final List data) {
                        return buildChildren(data);
                    }

                    public final <T extends Nameable<?>> List<T> buildChildren(final List<T> data) {
                        switch (data.size()) {
                            case 0:
                                return Q.cast(entities);
                            default:
                                return new ArrayList<>();
                        }
                    }
                },
                new ParallelCascadeList.Callback() {
                    @Override
                    public void onComplete(final List<? extends Nameable<?>> selections) {
                        // Acts only when exactly one item was chosen, which the maxLevel of 1
                        // below leads to.
                        if (1 == selections.size()) {
                            final QueriableEntity target = Q.cast(selections.get(0));
                            final String selected = target.getName();
                            button.text(selected);
                            applyFilter(target.getQueryKey(), target.toUriQuery());
                        }
                    }
                },
                1
        );
    }

    @Override
    protected void onViewInflated(final Context context) {
        super.onViewInflated(context);
        final AQuery priceRow = query.find(R.id.layout1);
        // The shared dialog layout has a layout1 row, hidden for every subclass of this bar.
        priceRow.gone();
    }

    /**
     * 更新筛选条件
     */
    protected void applyFilter(final String key, final String value) {
        putFilterParam(key, value);

        // The param is stored before buildUri runs, so the reported Uri already includes the new
        // choice.
        setDialogMode(0);
        if (null != uriChangeListener) {
            uriChangeListener.onUriChange(this, buildUri());
        }
    }

    protected abstract String getUriAction();

    /**
     * Same reporting as applyFilter, for callers that have already stored their params.
     */
    protected void notifyFilterChanged() {
        setDialogMode(0);
        if (null != uriChangeListener) {
            uriChangeListener.onUriChange(this, buildUri());
        }
    }

    /**
     * 返回哪些筛选项应该具有唯一性，例如地区筛选，其 query 总是为 area。
     *
     * @return 排他的 query key。例如返回 ["area"].
     */
    protected List<String> getUniquekeys() {
        return new ArrayList<>();
    }

    /**
     * 设置筛选条件。
     *
     * @param key   筛选 key，例如 district.
     * @param value 筛选 value，例如 1.
     */
    protected void putFilterParam(final String key, final String value) {
        // Putting a key that is in the unique list clears every unique key first. With unique keys
        // [area, x], putting area also drops x. An empty value only removes, so putFilterParam
        // doubles as a delete.
        final List<String> uniqueKeys = getUniquekeys();
        if (uniqueKeys.contains(key)) {
            for (final String uniqueKey : uniqueKeys) {
                params.remove(uniqueKey);
            }
        } else {
            params.remove(key);
        }

        if (!TextUtils.isEmpty(value)) {
            params.put(key, value);
        }
    }

    @Override
    public Uri buildUri() {
        // Fragment order follows HashMap iteration, not the order in which choices were made.
        return Q.buildUri(getUriAction(), StringUtils.join(params.values(), "&"));
    }

    @Override
    protected int getDialogLayoutId() {
        return R.layout.filters_shop_list;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ui_filterbar_dropdown;
    }
}
