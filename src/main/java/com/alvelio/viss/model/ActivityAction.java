/*
 * Kinds of event that Event subclasses map server "type" strings to; in Event.getActionType each
 * "Is" variant is chosen when the sender is not the signed-in account.
 */
package com.alvelio.viss.model;

public enum ActivityAction {
    ActivityLikeAction
    , ActivityIsLikeAction
    , ActivityFollowAction
    , ActivityTagAction
    , ActivityIsTagAction
    , ActivityCommentAction
    , ActivityIsCommentAction
    , ActivityIsFollowedAction
    , ActivityAddPost
    , ActivityFeatured
    , ActivityBadge
    , ActivityFriendJoined
    , ActivityLikeCommentAction
}
