/*
 * Drives a country/region tree beside a bill list: one fixed root node whose children are the
 * enabled countries, where clicking a node refilters the list "billlistap". Expanding the root
 * loads the countries and compares them with the copy kept in the page cache, then stores the new
 * copy, which search later reads back instead of querying again. Search rebuilds the tree from
 * that cached copy and keeps its matches in page-scoped keys formatted with the page id. Each
 * repeated Enter with the same text moves focus to the next match. The selected node id is also
 * kept in the page cache, so the first country is auto-clicked only on the first load.
 */
package kd.bd.assistant.plugin.basedata;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.assistant.plugin.util.BaseDataUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.list.AbstractTreeListView;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;

public class AdminDivisionLevelTreeListView extends AbstractTreeListView implements TreeNodeQueryListener, TreeNodeClickListener {

    /**
     * Id of the synthetic root; queryTreeNodeChildren loads countries only when this id is
     * expanded.
     */
    private static final String ROOT_NODE_ID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";
    /**
     * Page cache key of the last clicked node; unlike the search keys it is not prefixed with the
     * page id.
     */
    private static final String SELECTED_NODE_ID_CACHE_KEY = "adminDivisionLevelId";
    private static final String BOS_BD_FORMPLUGIN = "bos-i18nbd-formplugin";

    // 缓存关键字
    private static final String LAST_SEARCH_TEXT_CACHE_KEY = "%s_oldSearchText";
    /**
     * Formatted with the page id; holds the JSON array of nodes matched by the last search text.
     */
    private static final String MATCH_NODES_CACHE_KEY = "%s_matchNodes";
    /**
     * Holds the JSON array of country nodes, rewritten on each root expansion; search and the
     * deleted-node comparison read it.
     */
    private static final String COUNTRY_TREE_NODE_CACHE_ALL = "allCountryTreeData";
    /**
     * Formatted with the page id; holds, as a decimal string, the position of the next match to
     * focus.
     */
    private static final String SHOW_INDEX_CACHE_KEY = "%s_searchIndex";


    /**
     * Adds the query listener, so expanding any node reaches queryTreeNodeChildren, and the click
     * listener, so clicking a node reaches treeNodeClick.
     */
    @Override
    public void initialize(IListView view, TreeView tv) {
        super.initialize(view, tv);
        tv.addTreeNodeQueryListener(this);
        tv.addTreeNodeClickListener(this);
    }

    /**
     * Shows a bare root with no children; countries appear only when the root is expanded and
     * queryTreeNodeChildren runs. The model root is set only if treeModel already exists, while
     * the node is always added to the view.
     */
    public void refresh() {
        TreeNode rootNode = new TreeNode();
        rootNode.setId(ROOT_NODE_ID);
        rootNode.setText(ResManager.loadKDString("国家地区", "AdminDivisionLevelTreeListView_0", BOS_BD_FORMPLUGIN, new Object[0]));
        rootNode.setParentid("");
        rootNode.setIsOpened(true);
        rootNode.setChildren(Collections.emptyList());
        if (null != treeModel) {
            treeModel.setRoot(rootNode);
        }
        treeview.addNode(rootNode);
    }

    public void refreshTreeView() {
        this.refresh();
    }

    /**
     * Same root as refresh, but with a mutable children list because search adds country or match
     * nodes to it.
     */
    private TreeNode createRootNode() {
        TreeNode rootNode = new TreeNode();
        rootNode.setId(ROOT_NODE_ID);
        rootNode.setText(ResManager.loadKDString("国家地区", "AdminDivisionLevelTreeListView_0", BOS_BD_FORMPLUGIN, new Object[0]));
        rootNode.setParentid("");
        rootNode.setIsOpened(true);
        rootNode.setChildren(new ArrayList<>(0));
        return rootNode;
    }

    /**
     * 将Map转换封装为TreeNode 对象
     * 确保这个类有 无参构造方法 否则 会反序列化会失败
     */
    private TreeNode changeMapToTreeNode(Map<String, String> map) {

        // Empty maps yield null, which the caller skips.
        if (map.isEmpty()) {
            return null;
        }

        TreeNode node = new TreeNode();

        // 获取ID 名称
        node.setId(map.get("id"));
        node.setText(map.get("name"));
        node.setParentid(map.get("parentid"));
        // 判断是否存在子节点
        String isleaf = map.get("isleaf");
        // Only the exact string false gives an empty child list; any other or missing value leaves
        // the children as the TreeNode constructor left them.
        if ("false".equals(isleaf)) {
            // 设置一个空集子节点
            node.setChildren(new ArrayList<>());
        }
        return node;
    }

    /**
     * Only the root has children to load; for any other id both lists stay empty, so nothing is
     * added or deleted.
     */
    public void queryTreeNodeChildren(String nodeId, String parentId) {

        List<TreeNode> nodes = new ArrayList<>();

        List<String> deleteNodes = new ArrayList<>();

        // 展开根节点
        if (ROOT_NODE_ID.equals(nodeId)) {

            // 获取国家树
            List<Map<String, String>> countryTreeData = BaseDataUtils.getCountryTreeDataWithEnabled();

            for (Map<String, String> map : countryTreeData) {
                TreeNode treeNode = this.changeMapToTreeNode(map);
                if (treeNode == null) {
                    continue;
                }

                // Country nodes get a null child list, unlike the empty list changeMapToTreeNode
                // gives non-leaves, so they carry no children in the view or in the cached JSON.
                treeNode.setChildren(null);

                nodes.add(treeNode);
            }

            // 设置全部国家树缓存
            IPageCache pageCache = view.getService(IPageCache.class);


            /*  页面刷新处理  */
            // 记录上一次的缓存数据
            String cachedData = pageCache.get(COUNTRY_TREE_NODE_CACHE_ALL);
            if (StringUtils.isNotBlank(cachedData)) {
                // 如果 缓存数据不为空  则进行比较
                List<TreeNode> oldNodes = JSON.parseObject(cachedData, new TypeReference<ArrayList<TreeNode>>() {
                });

                // 获取已不存在的旧节点
                Set<String> newNodeIds = nodes.stream().map(TreeNode::getId).collect(Collectors.toSet());
                // Ids in the previous copy but not in the fresh one are removed after the new
                // nodes are added; e.g. old 1,2,3 and new 1,3 give [2].
                deleteNodes = oldNodes.stream().map(TreeNode::getId).filter(i -> !newNodeIds.contains(i)).collect(Collectors.toList());
            }

            // Overwritten every time, so search and getAllCountryTreeNodes always see the list
            // from the latest root expansion.
            pageCache.put(COUNTRY_TREE_NODE_CACHE_ALL, JSON.toJSONString(nodes));

            // 清除索引缓存标识
            String searchIndexCacheKey = String.format(SHOW_INDEX_CACHE_KEY, view.getPageId());
            // The country list may have changed, so a stored match position could point past the
            // end; stepping restarts at the first match.
            pageCache.remove(searchIndexCacheKey);

        }

        treeview.addNodes(nodes);
        if (!deleteNodes.isEmpty()) {
            treeview.deleteNodes(deleteNodes);
        }

        // An empty parent id means the root itself was expanded.
        if ("".equals(parentId)) {
            Boolean isFirstLoad = Boolean.FALSE;
            IPageCache pageCache = view.getService(IPageCache.class);
            // No stored selection means this is the first load: the first country is clicked and
            // focused. Later expansions only update the stored id, so a refreshed tree is not
            // clicked again.
            if (pageCache.get(SELECTED_NODE_ID_CACHE_KEY) == null) {
                isFirstLoad = Boolean.TRUE;
            }
            if (isFirstLoad && !nodes.isEmpty()) {
                treeview.treeNodeClick(nodes.get(0).getParentid(), nodes.get(0).getId());
                treeview.focusNode(nodes.get(0));
            }
            if (!nodes.isEmpty()) {
                pageCache.put(SELECTED_NODE_ID_CACHE_KEY, nodes.get(0).getId());
            }
        }
    }

    /**
     * Adapts the tree event to the id-based overload; both ids are cast to String.
     */
    public void queryTreeNodeChildren(TreeNodeEvent nodeEvent) {
        String nodeId = (String) nodeEvent.getNodeId();
        this.queryTreeNodeChildren(nodeId, (String) nodeEvent.getParentNodeId());
    }

    public void treeNodeDoubleClick(TreeNodeEvent nodeEvent) {
    }

    /**
     * Stores the clicked id, then builds a new list filter: the root (empty parent id) selects
     * records with status C, a country node selects records whose country equals the node id
     * parsed as a long, so a non-numeric id throws NumberFormatException.
     */
    public void treeNodeClick(TreeNodeEvent nodeEvent) {
        String nodeId = (String) nodeEvent.getNodeId();
        IPageCache pageCache = view.getService(IPageCache.class);
        pageCache.put(SELECTED_NODE_ID_CACHE_KEY, nodeId);
        this.treeModel = this.getTreeModel();
        QFilter liFilter = this.treeModel.getListFilter();
        FilterParameter fParameter = new FilterParameter();
        QFilter filter;
        if ("".equals(nodeEvent.getParentNodeId())) {
            filter = new QFilter("status", "=", "C");
            if (liFilter == null) {
                fParameter.setFilter(filter);
            }
        } else {
            filter = new QFilter("country", "=", Long.valueOf(nodeId));
            if (liFilter == null) {
                fParameter.setFilter(filter);
            }
        }
        BillList billList = this.view.getControl("billlistap");
        billList.setQueryFilterParameter(fParameter);
        // Clearing selection before refresh drops rows chosen under the previous filter.
        billList.setClearSelection(true);
        billList.refresh();
    }

    /**
     * Lazily creates the model for this page's list entity and binds it to the page cache; later
     * calls reuse the same instance.
     */
    public ITreeModel getTreeModel() {
        if (null == this.treeModel) {
            this.treeModel = new TreeListModel(this.view.getPageId(), this.view.getListModel().getDataEntityType());
            IPageCache pageCache = this.view.getService(IPageCache.class);
            ((TreeListModel)this.treeModel).setCache(pageCache);
        }
        return this.treeModel;
    }
    /********************* Search ***********************/

    public void search(SearchEnterEvent evt) {
        // Every Enter rebuilds the whole tree under a fresh root.
        String currSearchText = evt.getText();

        // 删除当前所有节点
        treeview.deleteAllNodes();

        // Empty text restores all cached countries, forgets the search state, then focuses and
        // clicks the root.
        if (StringUtils.isEmpty(currSearchText)) {
            TreeNode rootNode = createRootNode();
            rootNode.addChildren(getAllCountryTreeNodes());
            treeview.addNode(rootNode);
            this.clearPageCache();
            this.focusToRootNode();
            return;
        }

        // Non-empty text shows only the matched nodes under the root; with no match the root
        // stands alone and nothing is focused.
        List<TreeNode> treeNodes = searchNodes(currSearchText);
        TreeNode rootNode = createRootNode();
        // 重新设置根节点
        rootNode.addChildren(treeNodes);
        treeview.addNode(rootNode);
        if (!treeNodes.isEmpty()) {
            this.focusSearchNode(treeNodes);
        }

    }

    /**
     * 搜索 TreeNodes
     *
     * @param currSearchText 当前的搜索关键字
     * @return 搜索到 TreeNodes
     */
    private List<TreeNode> searchNodes(String currSearchText) {
        // New text searches the cached country list, then stores the matches and the text and
        // resets the position. The same text again returns the stored matches, so focusSearchNode
        // can advance through an unchanged list.
        String pageId = this.view.getPageId();
        IPageCache pageCache = this.view.getService(IPageCache.class);
        String matchNodesCacheKey = String.format(MATCH_NODES_CACHE_KEY, pageId);
        String lastSearchTextCacheKey = String.format(LAST_SEARCH_TEXT_CACHE_KEY, pageId);
        String lastSearchText = pageCache.get(lastSearchTextCacheKey);
        // 当前的搜索文本与缓存的不一致时，说明是新查询
        if (!currSearchText.equals(lastSearchText)) {
            TreeNode rootNode = createRootNode();
            // 将所有国家节点 设置为根节点的子节点
            rootNode.addChildren(getAllCountryTreeNodes());
            // 通过关键字搜索 所有包含关键字节点
            List<TreeNode> treeNodes = rootNode.getTreeNodeListByText(new LinkedList<>(), currSearchText, 16);
            // 匹配的节点存入缓存
            pageCache.put(matchNodesCacheKey, JSON.toJSONString(treeNodes));
            // 当前所查询的字段存入缓存
            pageCache.put(lastSearchTextCacheKey, currSearchText);
            // 清除上一次查询显示列表缓存标识
            pageCache.remove(String.format(SHOW_INDEX_CACHE_KEY, pageId));
            return treeNodes;
        }
        // 如果查询条件未变化则从缓存中取
        return JSON.parseArray(pageCache.get(matchNodesCacheKey), TreeNode.class);
    }

    /**
     * 获取所有国家的树节点集合
     *
     * @return 树结构集合
     */
    private List<TreeNode> getAllCountryTreeNodes() {
        // Relies on queryTreeNodeChildren having cached the list when the root was expanded.
        IPageCache pageCache = view.getService(IPageCache.class);
        String allTreeData = pageCache.get(COUNTRY_TREE_NODE_CACHE_ALL);
        return JSON.parseArray(allTreeData, TreeNode.class);
    }

    /**
     * 获取根节点 跳转并选中
     */
    private void focusToRootNode() {
        //聚焦到根节点
        TreeNode root = this.getTreeModel().getRoot();
        TreeView treeView = this.getTreeView();
        treeView.focusNode(root);
        // 点击树节点
        treeView.treeNodeClick(root.getParentid(), root.getId());
    }

    /**
     * 焦点 TreeNode 模糊搜索  TreeNode
     *
     * @param treeNodes TreeNode 集合
     */
    private void focusSearchNode(List<TreeNode> treeNodes) {
        IPageCache pageCache = view.getService(IPageCache.class);

        TreeView treeView = this.getTreeView();

        // 上一次的跳转索引
        String searchIndexCacheKey = String.format(SHOW_INDEX_CACHE_KEY, view.getPageId());
        String lastIndex = pageCache.get(searchIndexCacheKey);
        // The stored position is the index of the next match; missing means 0. With 3 matches,
        // presses show indexes 0, 1, 2 and store 1, 2, 3. The fourth press finds 3 past the last
        // index 2, focuses the last match, shows the end tip for 2000 ms and clears the position,
        // so the fifth press starts again at 0.
        int index = StringUtils.isNotEmpty(lastIndex) ? Integer.parseInt(lastIndex) : 0;

        // 是否超出最后一条记录
        if (treeNodes.size() - 1 < index) {
            // 索引回到开始
            pageCache.remove(searchIndexCacheKey);
            // 获取最后一个TreeNode
            TreeNode focusNode = treeNodes.get(treeNodes.size() - 1);
            treeView.focusNode(focusNode);
            view.showTipNotification(ResManager.loadKDString("已检索至最后一项。", "AdminDivisionLevelTreeListView_1", BOS_BD_FORMPLUGIN, new Object[0]), 2000);
            return;
        }

        // 通过上一次点击的索引获取TreeNodes  焦点跳转
        TreeNode focusNode = treeNodes.get(index);
        // The parent is expanded first so the match is visible even when it sits under a collapsed
        // node.
        String parentId = focusNode.getParentid();
        // 展开节点
        treeView.showNode(parentId);
        treeView.focusNode(focusNode);
        // 点击树节点
        treeView.treeNodeClick(parentId, focusNode.getId());

        // 保存跳转记录
        index++;
        // Kept as a string for the next Enter with the same text.
        pageCache.put(searchIndexCacheKey, String.valueOf(index));
    }

    /**
     * 清空搜索缓存
     */
    private void clearPageCache() {
        // Removes all three page-scoped search keys, so the next non-empty search counts as new
        // text even if it equals the last one.
        String pageId = this.view.getPageId();
        IPageCache pageCache = this.view.getService(IPageCache.class);
        // 清除当前的搜索索引
        String searchIndexCacheKey = String.format(SHOW_INDEX_CACHE_KEY, pageId);
        pageCache.remove(searchIndexCacheKey);
        // 清除模糊的节点缓存
        String matchNodesCacheKey = String.format(MATCH_NODES_CACHE_KEY, pageId);
        pageCache.remove(matchNodesCacheKey);
        // 清除上一次的搜索缓存
        String lastSearchTextCacheKey = String.format(LAST_SEARCH_TEXT_CACHE_KEY, pageId);
        pageCache.remove(lastSearchTextCacheKey);
    }

}
