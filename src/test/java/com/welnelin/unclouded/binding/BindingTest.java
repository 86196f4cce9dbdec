/*
 * Checks that the binding classes for five layouts hold the very views their inflated layouts
 * contain. Each layout is inflated without a parent and bound. Each bound field is then compared
 * by identity with what findViewById returns on that same root.
 */
package com.welnelin.unclouded.binding;

import android.view.LayoutInflater;
import android.view.View;

import com.welnelin.unclouded.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class BindingTest {

    private static View inflate(int layout) {
        // A null parent returns the layout's root view unattached. That is all these identity
        // checks need.
        return LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(layout, null);
    }

    @Test
    public void eachBindingReturnsTheViewsOfItsInflatedLayout() {
        // root is reassigned for every layout, so each bind and findViewById works on the tree
        // just inflated, never on an earlier one.
        View root = inflate(R.layout.activity_create_issue);
        ActivityCreateIssueBinding create = ActivityCreateIssueBinding.bind(root);
        assertSame(root.findViewById(R.id.title), create.title);
        assertSame(root.findViewById(R.id.textInput), create.textInput);

        root = inflate(R.layout.activity_issue);
        ActivityIssueBinding issue = ActivityIssueBinding.bind(root);
        assertSame(root.findViewById(R.id.likeCount), issue.likeCount);
        assertSame(root.findViewById(R.id.status), issue.status);

        root = inflate(R.layout.activity_issues_and_requests);
        ActivityIssuesAndRequestsBinding issues = ActivityIssuesAndRequestsBinding.bind(root);
        // In this layout the coordinator field is the root view itself, so it is compared with
        // root rather than with a findViewById result. card in issue_item is checked the same way.
        assertSame(root, issues.coordinator);
        assertSame(root.findViewById(R.id.viewpager), issues.viewPager);
        assertSame(root.findViewById(R.id.fab), issues.fab);

        root = inflate(R.layout.fragment_issue_list);
        FragmentIssueListBinding list = FragmentIssueListBinding.bind(root);
        assertSame(root.findViewById(R.id.recyclerView), list.recyclerView);
        assertSame(root.findViewById(R.id.emptyText), list.emptyText);

        root = inflate(R.layout.issue_item);
        IssueItemBinding item = IssueItemBinding.bind(root);
        assertSame(root, item.card);
        assertSame(root.findViewById(R.id.commentCount), item.commentCount);
        assertEquals(root.findViewById(R.id.subtitle), item.subtitle);
    }
}
