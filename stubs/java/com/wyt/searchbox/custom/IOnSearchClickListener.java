// Stand-in for SearchDialog's listener (com.wyt.searchbox.custom, wenwenwen888/SearchDialog 1.0.1).
package com.wyt.searchbox.custom;

public interface IOnSearchClickListener {
    void OnSearchClick(String keyword);
}
