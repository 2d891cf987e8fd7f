/*
 * Reads or acts on the accessibility-focused post in a social feed by finding the post container
 * that holds an ImageView described as the comment button. For checkFabulous, checkComment and
 * releaseTime, execute measures that button against its container and sends a screen region to
 * OCR. startOcr then turns the recognised lines into a spoken or shown list. Every other function
 * stores a copy of the button in commentNode and ends in effectRunnable, which clicks the matching
 * popup entry, speaks the outcome, finishes the task and recycles the nodes. execute must run
 * first, because it sets iSupport for the runnable, the event handler and the OCR callback.
 */
package com.elvator.thirdapp.plugin.wechat;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.view.accessibility.AccessibilityEvent;

import com.alibaba.fastjson.JSON;
import com.elvator.ai.bean.Line;
import com.elvator.ai.bean.OcrResponse;
import com.elvator.phoneapp.bean.OcrResultListener;
import com.elvator.thirdapp.plugin.ISupport;
import com.elvator.thirdapp.plugin.ShortcutTask;
import com.googlecode.eyesfree.utils.NodeFilter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class MMCommentTask extends ShortcutTask {

	/**
	 * Fixed for each task instance; it picks the branch in execute, the label effectRunnable
	 * searches for and the messages spoken.
	 */
	private final SnsTimeLineFun snsTimeLineFun;

	public MMCommentTask(SnsTimeLineFun snsTimeLineFun) {
		this.snsTimeLineFun = snsTimeLineFun;
	}
	
	/**
	 * Set only in execute's default branch. effectRunnable clicks it again when no popup entry
	 * matches, then recycles it and sets it to null.
	 */
	private AccessibilityNodeInfoCompat commentNode;
	private final Runnable effectRunnable = new Runnable() {
		@Override
		public void run() {
			AccessibilityNodeInfoCompat rootNode = iSupport.getRoot();
			List<AccessibilityNodeInfoCompat> nodeList = new LinkedList<>();
			// By default this matches a leaf TextView with the comment label; like and unlike
			// substitute their own labels by string replacement.
			String cmdNodeJson = "{\"childCount\":0,\"className\":\"android.widget.TextView\",\"index\":0,\"text\":\"评论\"}";
			if (snsTimeLineFun == SnsTimeLineFun.fabulous) {
				cmdNodeJson = cmdNodeJson.replace("评论", "赞");
			} else if (snsTimeLineFun == SnsTimeLineFun.unFabulous) {
				cmdNodeJson = cmdNodeJson.replace("评论", "取消");
			}
			iSupport.findAllMatchesNodes(cmdNodeJson, rootNode, nodeList);
			if (!nodeList.isEmpty()) {
				// The last match in the list is used, and the click goes to its parent rather than
				// to the TextView.
				AccessibilityNodeInfoCompat performNode = nodeList.get(nodeList.size() - 1).getParent();
				performNode.performAction(AccessibilityNodeInfoCompat.ACTION_CLICK);
				iSupport.recycleNodes(performNode);
				if (snsTimeLineFun == SnsTimeLineFun.fabulous) {
					iSupport.speakNowToEnd("恭喜你，点赞成功！");
				} else if (snsTimeLineFun == SnsTimeLineFun.unFabulous) {
					iSupport.speakNowToEnd("取消点赞成功！");
				}
			} else {
				if (snsTimeLineFun == SnsTimeLineFun.fabulous) {
					iSupport.speakNow("你已经点赞啦");
				} else if (snsTimeLineFun == SnsTimeLineFun.unFabulous) {
					iSupport.speakNow("你还未点赞");
				}
				// The stored button is clicked only if refresh succeeds for it.
				if (iSupport.refresh(commentNode)) {
					commentNode.performAction(AccessibilityNodeInfoCompat.ACTION_CLICK);
				}
			}
			// Every path reaches onFinish before the nodes are recycled.
			onFinish();
			iSupport.recycleNodes(rootNode, commentNode);
			commentNode = null;
			iSupport.recycleNodes(nodeList);
		}
	};

	public void onAccessibilityEvent(AccessibilityEvent event) {
		if (isProccessing()) {
			// Only while the task is processing: a view click schedules the runnable after 200 ms,
			// and a window state change ends the task instead.
			if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_CLICKED) {
				mHandler.postDelayed(effectRunnable, 200);
			} else if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
				onFinish();
			}
		}
	}

	@Override
	public void execute(final ISupport iSupport) {
		this.iSupport = iSupport;

		if (WechatUtilV1.isInSnsTimeLineUI(iSupport)) {
			AccessibilityNodeInfoCompat rootNode = iSupport.getRoot();
			AccessibilityNodeInfoCompat focusNode = null;
			AccessibilityNodeInfoCompat infoNode = null;
			// The chain stops at the first null: root, then the accessibility-focused node, then
			// the focused node or its nearest FrameLayout or RelativeLayout ancestor with a direct
			// ImageView child described as the comment button. The filter recycles each child it
			// obtains.
			if (rootNode != null && ((focusNode = rootNode.findFocus(AccessibilityNodeInfoCompat.FOCUS_ACCESSIBILITY)) != null)
					&& ((infoNode = iSupport.getSelfOrMatchingAncestor(focusNode, new NodeFilter() {
						@Override
						public boolean accept(Context context,
								AccessibilityNodeInfoCompat node) {
							if ("android.widget.FrameLayout".equals(node.getClassName()) || 
									"android.widget.RelativeLayout".equals(node.getClassName())) {
								for (int i = 0; i < node.getChildCount(); i++) {
									AccessibilityNodeInfoCompat cNode = node.getChild(i); 
									try {
										if ("android.widget.ImageView".equals(cNode.getClassName()) &&
												"评论".equals(cNode.getContentDescription())) {
											return true;
										}
									} finally {
										iSupport.recycleNodes(cNode);
									}
								}
							} 
							return false;
						}
					})) != null)) {
				// When the focused node is itself the container, it is nulled so the final recycle
				// call does not receive the same node twice.
				if (infoNode == focusNode) {
					focusNode = null;
				}
				
				for (int i = 0; i < infoNode.getChildCount(); i++) {
					AccessibilityNodeInfoCompat cNode = infoNode.getChild(i); 
					try {
						if ("android.widget.ImageView".equals(cNode.getClassName()) &&
								"评论".equals(cNode.getContentDescription())) {
							
							switch (snsTimeLineFun) {
							case checkFabulous:
							case checkComment:
							case releaseTime: {
								// The break here leaves only the switch; the break after the
								// switch then leaves the child loop.
								if (iSupport.isDimmingEnabled()) {
									iSupport.speakNow("非常抱歉，黑屏省电模式下，暂不支持" + snsTimeLineFun.getDesc());
									break;
								} else {
									Rect infoRect = new Rect();
									Rect commentRect = new Rect();
									infoNode.getBoundsInScreen(infoRect);
									cNode.getBoundsInScreen(commentRect);	
									
									if (snsTimeLineFun == SnsTimeLineFun.releaseTime) {
										// The release time is shown on the same row as the comment button
										Rect rect = new Rect();
										// The region starts one button-width in from the
										// container's left edge and ends at one third of its
										// width. Example: left 0, width 900, button width 60 gives
										// x from 60 to 300 on the button's row.
										rect.left = infoRect.left + commentRect.width();
										rect.right = infoRect.left + infoRect.width() / 3;
										rect.top = commentRect.top;
										rect.bottom = commentRect.bottom;
										
										startOcr(rect, snsTimeLineFun);
										
									} else if (commentRect.height() / 2 >= infoRect.bottom - commentRect.bottom) {
										iSupport.speakNow(
												snsTimeLineFun == SnsTimeLineFun.checkComment? "当前选中朋友圈暂无评论！" : "当前选中朋友圈暂无点赞！");
										break;
									} else {
										// Likes and comments are listed below the comment button
										Rect rect = new Rect();
										rect.left = infoRect.left;
										rect.right = infoRect.right;
										rect.top = commentRect.bottom;
										rect.bottom = infoRect.bottom;
										
										startOcr(rect, snsTimeLineFun);
									}
									
								}
								break;
							}
							default: {
								taskStart(iSupport);

								this.commentNode = AccessibilityNodeInfoCompat.obtain(cNode);
								// If this label is already on screen, the runnable is scheduled
								// directly. Otherwise clicking the button raises the click event
								// that schedules it.
								String jsonStr = "{\"childCount\":0,\"className\":\"android.widget.TextView\",\"index\":0,\"matcheWithEquals\":false,\"msTimeout\":0,\"needTryScroll\":false,\"text\":\"评论\"}";
								AccessibilityNodeInfoCompat tagetNode = iSupport
										.getAccessibilityNodeInfoCompatByCmdNode(jsonStr, true);
								if (tagetNode != null) {
									mHandler.postDelayed(effectRunnable, 200);
									iSupport.recycleNodes(tagetNode);
								} else {
									cNode.performAction(AccessibilityNodeInfoCompat.ACTION_CLICK);
								}
							}
							}
							break;
						} 
					} finally {
						iSupport.recycleNodes(cNode);
					}
				}
			} 
			iSupport.recycleNodes(rootNode, focusNode, infoNode);
		}
	}
	
	/**
	 * Screenshots the region and parses the OCR JSON into lines. Any exception, including a null
	 * content list, makes it speak the failure message.
	 */
	private void startOcr(Rect rect, SnsTimeLineFun fun) {
		iSupport.screenshotAndOcr(rect, new OcrResultListener() {
			@Override
			public void onResult(String result) {
				try {
					OcrResponse ocrResponse = JSON.parseObject(result, OcrResponse.class);
					List<Line> lines = ocrResponse.getContent();
					
					if (fun == SnsTimeLineFun.checkFabulous) {
						StringBuilder sb = new StringBuilder();
						for (Line line : lines) {
							String word = line.getWord();
							// Like names end at the first line containing a colon. A leading '>'
							// or 'C' is dropped from each line, and the lines are joined without a
							// separator, then split on commas. Example: "Ann,Bo" then "b,Cy" gives
							// "Ann,Bob,Cy", three names.
							if (word.contains(":")) {
								break;
							}
							if (word.startsWith(">") || word.startsWith("C")) {
								sb.append(word.substring(1));
							} else {
								sb.append(word);
							}
						}
						
						if (sb.length() == 0) {
							iSupport.speakNowToEnd("当前选中朋友圈暂无点赞！");
							return;
						}
						String[] fabulous = sb.toString().split(",");
						iSupport.speakNow("点赞列表界面");
						iSupport.show(fabulous);
						return;
					} else if (fun == SnsTimeLineFun.checkComment) {
						List<String> comments = new ArrayList<>();
						StringBuilder sb = null;
						for (Line line : lines) {
							String word = line.getWord();
							// A line with a colon starts a new comment, and later lines without
							// one are appended to it; lines before the first colon are ignored.
							// Example: "A: hi", "there", "B: ok" gives "A: hithere" and "B: ok".
							if (word.contains(":")) {
								if (sb != null && sb.length() > 0) {
									comments.add(sb.toString());
								}
								sb = new StringBuilder(word);
								
							} else if (sb != null) {
								sb.append(word);
								
							}
						}
						if (sb != null && sb.length() > 0) {
							comments.add(sb.toString());
						}
						
						if (comments.isEmpty()) {
							iSupport.speakNowToEnd("当前选中朋友圈暂无评论！");
							return;
						}
						iSupport.speakNow("评论列表界面");
						iSupport.show(comments);
						return;
					} else if (fun == SnsTimeLineFun.releaseTime) {
						// Only the first recognised line is spoken; an empty list speaks nothing.
						for (Line line : lines) {
							String word = line.getWord();
							iSupport.speakNowToEnd(word);
							break;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					iSupport.speakNow("识别失败请检查网络");
				}
			}
		});
	}

}
