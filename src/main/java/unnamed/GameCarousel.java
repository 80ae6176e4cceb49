package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.data.GameConstants;

/**
 * Vertical image carousel with a scrolling description panel below it. The layout is fixed to a
 * 240x320 screen: a 256-pixel image area and a 64-pixel text panel.
 */
public class GameCarousel implements GameConstants {

	int spare = 0; // spare - 备用标志
	/**
	 * Selects the linkTable row that holds image file names. Row 0 is always read as the link row,
	 * whatever this value is.
	 */
	int imageSet = 1; // imageSet - 选中的组下标，第0组为下载链接，第1组为图片文件名
	int clipX = 0; // clipX - 逻辑区x坐标
	int clipY = 0; // clipY - 逻辑区y坐标
	int clipWidth = 0; // clipWidth - 逻辑区宽
	int clipHeight = 0; // clipHeight - 逻辑区高
	int margin = 0; // margin - 文本区左右两侧缩进距离
	int textTop = 0; // textTop - 对应文本区top纵坐标
	int textWidth = 0; // textWidth - 文本区逻辑宽度
	int panelHeight = 0; // panelHeight - 文本区逻辑高度
	public boolean actionPending = false; // actionPending - 是否有动作待执行true/false	
	Font font; // font - 字体
	public int centerX; // centerX - 区域中心x坐标
	public int centerY; // centerY - 区域中心y坐标
	public int imagePadding = 8; // imagePadding - 图片补齐每张8像素
	public int frameTick = 0; // frameTick - 帧计数
	public int stepDivisor = 8; // stepDivisor - 图片移动步数除数
	public int totalSteps = 6; // totalSteps - 图片移动总步数
	public int scrollDirection = -1; // scrollDirection - 图片移动方向，值为1或-1
	/**
	 * Starting above totalSteps means idle. Below totalSteps a scroll is in progress, and equal to
	 * totalSteps commits the new selection.
	 */
	public int stepIndex = totalSteps + 1; // stepIndex - 当前动画步数
	public int scrollOffset = 0; // scrollOffset - 图片纵向偏移
	public int heightDelta = 0; // heightDelta - 选中框扩展（缩小）高度差
	public int keyCode = 0; // keyCode - 按键码
	public int pendingSteps = 0; // pendingSteps - 待执行的翻动次数，负数向前翻，正数向后翻
	int imageCount = 0; // imageCount - 图片总数量
	public int selectedIndex = 0; // selectedIndex - 选中图片下标
	GameMIDlet gameMidlet; // gameMidlet - 主类引用
	Graphics graphics; // graphics - 图形引用
	/**
	 * Both rows must be the same length, since imageCount comes from row imageSet and row 0 is
	 * indexed with the same selectedIndex.
	 */
	String[][] linkTable = {{"http://3g.sina.com.cn/game/w/downspec.php?id=101670&from=60525",
			"http://3g.sina.com.cn/game/w/downspec.php?id=101668&from=60525",
			"http://3g.sina.com.cn/game/w/downspec.php?id=101669&from=60525",
			"http://3g.sina.com.cn/game/w/downspec.php?id=101419&from=60525",
			"http://3g.sina.com.cn/game/w/downspec.php?id=101700&from=60525",
			"http://3g.sina.com.cn/game/w/downspec.php?id=101444&from=60525",
			"http://3g.sina.com.cn/game/w/downspec.php?id=101863&from=60525",},

			{"0", "1", "2", "3", "4", "5", "6",},}; // linkTable - 下载链接表与图片文件名表

	String[] descriptions = {
			"游戏讲述了少年炽在接受师命出外修炼的路途上铲除了若干妖怪的故事。玩家需要操纵少年炽使用炸弹的力量炸开重重障碍，消灭拦路的敌人，找出隐藏的道路，最终完成修炼。游戏一共设计了40个关卡，玩家可以在地图上根据自己想要行走的路径自由选择这些关卡进行游戏，就如同在玩一款RPG游戏。隐藏的元素更能刺激玩家收集的欲望。相信这款由星辰工作室出品的全新炸弹人定然会给您带来不一样的游戏感受。",
			"星辰工作室实力创意作品，完全颠覆旧作！在各种恐龙的陪伴下将展开一场奇妙的冒险！灵感四溢的关卡设计，多达10关的游戏过程中保证你每一关每一步都有新的惊喜！丰富的主角能力，简单流畅的操作，特性鲜明的敌人，跳跃游戏的全新形态从此诞生！加入恐龙乐园的狂欢，保证你爱不释手！",
			"星辰工作室历时一年半制作完成，改造人之间生死恩怨令人热血沸腾，四种机器手臂，不断升级打出各 种惊人效果，强劲的高智能敌人，打击快感源源不断，游戏长度超越街机。",
			"林黛玉、薛宝钗、史湘云、妙玉、元春……红楼十二钗伴你左右来玩麻将会是什么感觉？潇湘馆、怡红院、含芳阁……，在众多美女的闺房，共同度过一段刻骨铭心的销魂之旅，听着温言软语，看着曼妙风姿，可别走神打错牌哦！美轮美奂的工笔风格，栩栩如生的人物形象，手机游戏中的香艳艺术品！",
			"暴力足球第一作！格斗和足球的完美融合，剧情，世界杯，联赛，迷你游戏多种模式，几十种华丽必杀技，一百多位著名搞笑球星，绝对让你踢到爽，打到爽！",
			"来自《街霸》和《拳皇》中的热血格斗精英们汇集在一起。他们将以精湛无匹的功夫确定自己的人生价值。他们将充分发挥自己的独门绝学，燃烧热血，决出到底谁才是格斗界的真正帝王！而这唯一的决定权就掌握在你的手中！是不是英雄，要在格斗场上见真章！",
			"星辰工作室年度超大型角色扮演游戏，带你进入光怪陆离的怪兽世界，把搜集冒险以及PK养成融为一体，告别普通RPG无聊的练级和单一的剧情，把多达几十种可爱的妖怪都装进你的口袋，大家一起来实现完美通关吧！暂不提供下载，抱歉！",};	// descriptions - 应用描述
	/**
	 * The constructor reads descriptions up to imageCount, so it needs at least as many entries as
	 * there are images.
	 */
	StringBuffer[][] descs = new StringBuffer[descriptions.length][]; // descs - 应用描述缓存
	int[][] imageWidthHeight; // imageWidthHeight - 图片宽高数组
	Image[] images; // images - 图片数组

	public GameCarousel(GameMIDlet midlet) { // 构造时调用
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL); // 小
		gameMidlet = midlet; // 获取GameMIDlet类引用
		clipX = 0; // 设置逻辑区x坐标
		clipY = 0; // 设置逻辑区y坐标
		clipWidth = 240; // 设置逻辑区宽度
		centerX = (clipWidth) >> 1; // 获得区域中心点x坐标
		margin = 8; // 文本区左右两侧缩进距离
		textWidth = 240 - margin * 2; // 取得文本区宽度
		
		panelHeight = 64; // 取得文本区高度
		clipHeight = 320 - panelHeight; // 逻辑区高度
		centerY = clipHeight >> 1; // 中心点y坐标
		textTop = 320 - panelHeight; // 文本区顶部纵坐标
		// Both arrays below are sized from this count, so it must be set before they are created
		// and before loadImages runs.
		imageCount = linkTable[imageSet].length; // 获得总的图片数量
		imageWidthHeight = new int[imageCount][2]; // 初始化图片宽高数组引用
		images = new Image[imageCount]; // 初始化图片数组引用
		loadImages(); // 载入用于动画的图片
		for (int i = 0; i < imageCount; i++) { // 遍历文本描述
			descs[i] = wrapText(descriptions[i], textWidth); // 得到文本描述自动换行后的字符串缓存数组
			// Originals are dropped once wrapped, so descs is the only copy of the text
			// afterwards.
			descriptions[i] = null; // 释放原数组对象
		}
	}

	void loadImages() { // 载入用于动画的图片
		try { // 尝试执行
			for (int i = 0; i < imageCount; i++) { // 遍历所有图片
				images[i] = Image.createImage("/" + linkTable[imageSet][i] + ".png"); // 载入每张图片
				imageWidthHeight[i][0] = images[i].getWidth(); // 取得每张图片宽度
				// For example, a 60-pixel image is stored as 68.
				imageWidthHeight[i][1] = images[i].getHeight() + imagePadding; // 取得该张补齐后的图片高度
			}
		} catch (Exception e) { // 捕获异常时
			e.toString(); // 此处只做默认捕获处理
		}
	}

	public void paint(Graphics g) { // 绘制函数
		if (null == graphics) { // 判断为空时
			graphics = getGraphics(g); // 获得图形对象
		}
		clearBackground(graphics); // 绘制背景
		drawCarousel(graphics); // 绘制纵翻图片动画
		drawDescription(graphics); // 绘制文字描述
	}

	public void clearBackground(Graphics g) { // 绘制背景
		g.setClip(0, 0, 240, 320); // 设置剪辑区
		g.setColor(0); // 设置画笔颜色为黑色
		g.fillRect(0, 0, 240, 320); // 绘制填充矩形
	}

	public Graphics getGraphics(Graphics g) { // 返回传递进来的Graphics对象
		return g; // 返回Graphics对象
	}
	
	public void drawCarousel(Graphics g) { // 绘制纵翻图片动画
		g.setClip(clipX, clipY, clipWidth, clipHeight); // 设置逻辑区剪辑区域
		g.setColor(0x555555); // 设置画笔颜色, 深灰色
		// 绘制矩形框，带深灰色背景
		g.fillRect(0, centerY - (imageWidthHeight[selectedIndex][1] >> 1) - (heightDelta >> 1), 240, imageWidthHeight[selectedIndex][1] + heightDelta);
		g.setColor(0xFFFFFF); // 设置画笔颜色，白色		
		// frameTick % 4 >> 1 gives 0,0,1,1, so both border lines shift one pixel inward every two
		// frames.
		g.drawLine(0, centerY - (imageWidthHeight[selectedIndex][1] >> 1) - (heightDelta >> 1) + (frameTick % 4 >> 1), 240, centerY - (imageWidthHeight[selectedIndex][1] >> 1) - (heightDelta >> 1) + (frameTick % 4 >> 1)); // 绘制交错的白色边框
		g.drawLine(0, centerY + (imageWidthHeight[selectedIndex][1] >> 1) + (heightDelta >> 1) - (frameTick % 4 >> 1), 240, centerY + (imageWidthHeight[selectedIndex][1] >> 1) + (heightDelta >> 1) - (frameTick % 4 >> 1)); // 绘制交错的白色边框
		// With 7 images this draws 4 neighbours on each side, so the farthest ones overlap at the
		// wrap.
		for (int i = 1; i <= (imageCount + 1 >> 1); i++) { // 循环（总数+1）/2 次，分别绘制选中图片下方和上方的图片
			g.drawImage(images[(selectedIndex + i + imageCount) % imageCount], centerX, scrollOffset + centerY + sumImageHeights(selectedIndex, selectedIndex + i), Graphics.HCENTER | Graphics.VCENTER); // 绘制下半部分的图片
			// The indices are passed wrapped, so sumImageHeights may get from > to. For example,
			// selected 0 and i=1 give from 6 and to 0.
			g.drawImage(images[(selectedIndex - i + imageCount) % imageCount], centerX, scrollOffset + centerY - sumImageHeights((selectedIndex - i + imageCount) % imageCount, (selectedIndex + imageCount) % imageCount), Graphics.HCENTER | Graphics.VCENTER); // 绘制上半部分的图片
		}
		g.drawImage(images[selectedIndex], centerX, scrollOffset + centerY, Graphics.HCENTER | Graphics.VCENTER); // 绘制当前选中的图片
		g.setClip(0, 0, 240, 320); // 设置剪辑区域为屏幕大小
	}

	// 求from到to（环形）之间图片高度之和，两端的图片只计半高
	public int sumImageHeights(int from, int to) {
		int result = 0;
		if(to < from) {
			to += imageCount;
		}
		for(int i = from; i <= to; i++) {
			int t = 1;
			if(i == from || i == to) {
				t = 2;
			}
			int index = i % imageCount;
			result += (t == 2)?(imageWidthHeight[index][1] >> 1) : imageWidthHeight[index][1];
		}
		return result;
	}

	public void tick() { // 更新画面
		if (actionPending) { // 若有待执行的动作序列时
			// The key is handled before the animation advances, so a scroll it starts moves in the
			// same frame.
			handleKey(); // 处理事件
		}
		advanceAnimation(); // 图片滚动动画
	}

	public void advanceAnimation() { // 图片滚动动画
		int targetIndex; // 滚动目标图片的下标
		// Direction 1 scrolls to the previous image and -1 to the next, wrapping at both ends.
		if (scrollDirection == 1) { // 方向为1时
			targetIndex = (selectedIndex <= 0) ? (imageCount - 1) : (selectedIndex - 1); // 取得上一张图片的下标
		} else { // 方向为-1时
			targetIndex = (selectedIndex >= imageCount - 1) ? (0) : (selectedIndex + 1); // 取得下一张图片的下标
		}
		frameTick++; // 帧计数
		
		if (stepIndex < totalSteps) { // 当图片动画没做完时
			// Recomputed every frame from the padded target height, for example 68/8 gives 8
			// steps.
			totalSteps = imageWidthHeight[targetIndex][1] / stepDivisor; // 根据目标图片高度重新计算动画总步数
			// The addition binds before >>, so the offset moves toward the mean of both heights.
			// With 68 and 40 that is 54, and 27 at step 4 of 8.
			scrollOffset = scrollDirection * (stepIndex * (imageWidthHeight[targetIndex][1] + imageWidthHeight[selectedIndex][1] >> 1) / totalSteps); // 根据动画情况在前面乘与方向值
			heightDelta = stepIndex * (imageWidthHeight[targetIndex][1] - imageWidthHeight[selectedIndex][1]) / totalSteps; // 根据动画情况确定选中框高度差
		
			stepIndex++; // 图片动画步数计数自增
		} else if (stepIndex == totalSteps) { // 动画刚过渡一次结束
			selectedIndex = targetIndex; // 切换到新的选中图片
			stepIndex++; // 图片动画步数计数自增
			scrollOffset = 0; // 记得清零
			heightDelta = 0; // 记得清零
			// Resetting frameTick also restarts the description scroll for the new image.
			frameTick = 0; // 记得清零
		} else if (pendingSteps < 0) { // 动画已结束，而待执行的动作需翻页
			scrollDirection = 1; // 方向设为1
			// This turns the idle value totalSteps+1 into 1, so a restarted scroll begins at step
			// 1.
			stepIndex -= totalSteps; // 从头开始翻页
			pendingSteps++; // 待翻页次数向0靠近
		} else if (pendingSteps > 0) { // 动画已结束，而待执行的动作需翻页
			scrollDirection = -1; // 方向设为-1
			stepIndex -= totalSteps; // 从头开始翻页
			pendingSteps--; // 待翻页次数向0靠近
		}
	}

	public void drawDescription(Graphics g) { // 绘制文本描述
		int x; // 定义x坐标
		int y; // 定义y坐标
		x = margin; // 取得x坐标
		y = textTop + 4; // 取得y坐标，留出4像素空白
		// Line height is the width of a wide CJK glyph plus 4 pixels.
		int oneLineHeight = font.stringWidth("国") + 4; // 以"国"字宽度加4作为行高
		int totalLines = descs[selectedIndex].length; // 取得总行数
		int scrollStep = 1; // 滚动步数
		g.setColor((linkTable[0][selectedIndex].length() < 1) ? 0x777777 : 0xFFFFFF); // 如果无下载链接，字为灰色，否则，白色
		g.setClip(x, y, textWidth, panelHeight); // 设置绘制文本剪辑区域
		g.setFont(font); // 设置字体
		for (int i = 0; i < totalLines; i++) { // 判断条件，每次自增
			// 文字从文本区底部下方开始，随帧计数向上循环滚动
			g.drawString(descs[selectedIndex][i].toString(), 
				margin, textTop + panelHeight + i * oneLineHeight - frameTick % ((oneLineHeight * totalLines + panelHeight) / scrollStep) * scrollStep, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Greedy per-character wrap, at most 50 lines. Empty text gives an empty array.
	 */
	public StringBuffer[] wrapText(String text, int maxWidth) { // 文字自动换行
		StringBuffer[] lines = new StringBuffer[50]; // 创建装输出字符串的数组，最多50行
		StringBuffer line = new StringBuffer(); // 创建维护行字符串的容器
		StringBuffer probe = new StringBuffer(); // 创建维护满行检测字符串
		StringBuffer rest = new StringBuffer(text); // 创建维护输入字符串的副本的容器
		int length = text.length(); // 取得输入字符串的长度
		int lastLine = -1; // 行下标，初始为 -1
		boolean lineDone = false; // lineDone - 换行标志，当前行已满或已到结尾时为true
		for (int i = 0; i < length; i++) { // 循环输入字符串长度次
			probe.append(rest.charAt(0)); // 取得副本中第一个字符
			if (font.stringWidth(probe.toString()) <= maxWidth) { // 判断检测字符串宽度是否不超过文本区宽度
				line.append(rest.charAt(0)); // 把副本中第一个字符加入当前行
				rest.deleteCharAt(0); // 删除副本中第一个字符
			} else {
				// The overflowing character is not consumed. Decrementing i retries it on a fresh
				// line.
				--i; // i自减，当前字符留到下一行重新检测
				probe = new StringBuffer(); // 重新创建满行检测字符串
				lineDone = true; // 设置换行标志
				lastLine++; // 行计数自增
			}

			// Flushes the last partial line, which no overflow would otherwise close.
			if (i == length - 1 && !lineDone) { // 到结尾时还未换行
				lineDone = true; // 设置换行标志
				lastLine++; // 行计数自增
			}
			if (lineDone) { // 需要换行时
				lineDone = false;
				lines[lastLine] = line; // 装载行字符串
				line = new StringBuffer(); // 创建维护行字符串的容器，清零效果
			}
		}

		// 截取到实际行数
		StringBuffer[] result = new StringBuffer[lastLine + 1]; // 创建实际行数大小的数组
		System.arraycopy(lines, 0, result, 0, lastLine + 1); // 复制真正字符串到数组
		return result; // 返回
	}

	/**
	 * Only one key is held. A second key before the next tick replaces the first.
	 */
	public void queueKey(int key) { // 记录待处理的键码
		actionPending = true; // 设置动作待执行为true
		keyCode = key; // keyCode,记录待执行的键码
	}

	public void clearPendingKey(int key) {
		actionPending = false;
		keyCode = 0;
	}

	public void handleKey() {
		switch (keyCode) { // 根据键盘码进入逻辑
		// -1, -2 and -5 are raw key codes handled next to the number keys.
		case -1: // 上方向键
		case Canvas.KEY_NUM2: // 数字键2
			actionPending = false; // false - 不再有待执行动作
			if (stepIndex > totalSteps) { // 当动画已经结束时
				scrollDirection = 1; // 记录方向
				stepIndex -= totalSteps; // 重新开始一次滚动动画
			} else {
				// Presses during a scroll accumulate here and are replayed one per finished
				// scroll. Negative means up.
				pendingSteps--; // 动画未结束时累计待翻动次数
			}
			break;
		case -2: // 下方向键
		case Canvas.KEY_NUM8: // 数字键8
			actionPending = false; // false - 不再有待执行动作
			if (stepIndex > totalSteps) { // 当动画已经结束时
				scrollDirection = -1; // 记录方向
				stepIndex -= totalSteps; // 重新开始一次滚动动画
			} else {
				pendingSteps++; // 动画未结束时累计待翻动次数
			}
			break;
		case -5: // 确定键
		case Canvas.KEY_NUM5: // 数字键5
			actionPending = false;
			try {
				// Opens the row-0 link for the selected image. Any failure is ignored.
				gameMidlet.platformRequest(linkTable[0][selectedIndex]);
			} catch (Exception e) {
				e.toString();
			}
			break;
		}
	}
}
