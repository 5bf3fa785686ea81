package com.valtalio.systemmnet.mcpointcard;

/**
 * Callback for ReqeustServer.getUserInfo.
 */
interface RequestUserListener {
    /**
     * 認証完了, エラー終了
     * @param status 認証状況
     * @param errmsg エラーの場合メッセージ
     *
     * 認証完了、エラー終了  認証ステータス
     * 通信失敗			-1
     * エラー			 1
     * カード未開始		 2
     * 認証完了 			 3
     */
    void onRequestFinished(int status, String errmsg);

}
