// Stand-in for the maker library's tree node: a key, a content and children.
package com.lowdragmc.lowdraglib2.gui.util;

import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

public class TreeNode<K, V> {
    protected final K key;
    @Nullable
    protected V content;
    protected final List<TreeNode<K, V>> children = new ArrayList<>();

    public TreeNode(K key, @Nullable V content) {
        this.key = key;
        this.content = content;
    }

    public K getKey() { return key; }

    @Nullable
    public V getContent() { return content; }

    public List<TreeNode<K, V>> getChildren() { return children; }

    public boolean isLeaf() { return children.isEmpty(); }
}
