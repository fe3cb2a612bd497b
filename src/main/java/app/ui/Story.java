/*
 * Supplies the content of a story-driven game. For a place id it returns the place's display name
 * and background image. For the current story state it builds the dialogue table for a scene at
 * that place, and it also provides the ending image and ending text. Every method reads game
 * progress only through static fields of GameCanvas (storyStep, scriptedScene, damageLevel,
 * caught), so a caller must set those before asking for a scene or an ending. Images come from
 * ImageLoader by resource name. Dialogue comes back as a ResourceTable holding the lines, one
 * parallel byte per line, and a closing marker byte.
 */
package app.ui;

import javax.microedition.lcdui.Image;

/**
 * Keeps no mutable state of its own: the place ids below are its only fields, and all story
 * progress is read from GameCanvas at call time, so one instance can serve every call.
 */
public class Story {
   // Place ids used by the story scenes
   final int home = -1;
   final int guild = -2;
   final int mill = -3;
   final int knifeGroup = -4;
   final int foreignHouse = -5;
   final int bund = -6;
   final int street = -7;
   final int prison = -8;

   /**
    * Maps one of the eight place ids to its display name. Any other id matches no case, so
    * placeName keeps its initial null and that null is returned; callers that draw the name must
    * pass a known id.
    */
   public String getPlaceName(int place) {
      String placeName = null;
      switch (place) {
         case home:
            placeName = "家";
            break;
         case guild:
            placeName = "工会";
            break;
         case mill:
            placeName = "纱场";
            break;
         case knifeGroup:
            placeName = "小刀会";
            break;
         case foreignHouse:
            placeName = "洋行";
            break;
         case bund:
            placeName = "外滩";
            break;
         case street:
            placeName = "街头";
            break;
         case prison:
            placeName = "监狱";
            break;
      }
      return placeName;
   }

   /**
    * Loads the background for a place by passing a fixed resource name to ImageLoader. Nothing is
    * cached here, so each call asks ImageLoader again. An unknown id matches no case and returns
    * null without calling ImageLoader at all.
    */
   public Image getPlaceImage(int place) {
      Image placeImage = null;
      switch (place) {
         case home:
            placeImage = ImageLoader.loadImage("jia");
            break;
         case guild:
            placeImage = ImageLoader.loadImage("gh");
            break;
         case mill:
            placeImage = ImageLoader.loadImage("sc");
            break;
         case knifeGroup:
            placeImage = ImageLoader.loadImage("xdh");
            break;
         case foreignHouse:
            placeImage = ImageLoader.loadImage("yh");
            break;
         case bund:
            placeImage = ImageLoader.loadImage("wt");
            break;
         case street:
            placeImage = ImageLoader.loadImage("jt");
            break;
         case prison:
            placeImage = ImageLoader.loadImage("jy");
            break;
      }
      return placeImage;
   }

   public Image getFrameImage(int frameType) {
      Image frameImage = null;
      switch (frameType) {
         default:
            return frameImage;
      }
   }

   public Image[] loadImages(String resourceName, int length, int width) {
      return ImageLoader.splitImage(resourceName, length, width);
   }

   public Image loadImage(String resourceName) {
      return ImageLoader.loadImage(resourceName);
   }

   /**
    * Picks the ending picture from storyStep: step 22 loads end1, step 21 loads end2, and any
    * other step returns null. The same two steps select the text in getEndingText, so step 21
    * pairs end2 with the text about the uprising won while the hero was free, and step 22 pairs
    * end1 with the text about the hero hearing the victory from prison.
    */
   public Image getEndImage() {
      Image endImage = null;
      switch(GameCanvas.storyStep) {
      case 22:endImage = ImageLoader.loadImage("end1");
      break;
      case 21:
         endImage = ImageLoader.loadImage("end2");
      break;
      }
      return endImage;
   }

   /**
    * Builds the dialogue for visiting a place at the current story state. Each branch sets names
    * to the spoken lines and data to one byte per line in the same order, followed by one closing
    * byte. That closing byte is 99 in most scenes and 88 in every scene whose last line has the
    * hero surrounded or too spent to run. So data always has names.length + 1 entries; for example
    * the prison step-1 scene has 3 lines and the 4 bytes {2, 0, 2, 99}.
    */
   public ResourceTable getSceneDialogue(int place) {
      ResourceTable dialogs = new ResourceTable();

      String[] names = null;
      byte[] data = null;
      // The four GameCanvas fields are copied once, so every test in the switch sees the same
      // snapshot of the story state. The scripted flag chooses between the story scene written for
      // a given step and a short idle or capture exchange.
      final boolean scripted = GameCanvas.scriptedScene;
      final int damage = GameCanvas.damageLevel;
      final int step = GameCanvas.storyStep;
      final byte flag = GameCanvas.caught;

      // Lines come only from a matching branch below. If place is not one of the eight ids, or no
      // inner condition holds, names stays null and reading names.length at the end throws
      // NullPointerException. Callers must therefore pass a combination of place and state that
      // some branch covers.
      switch (place) {
         case prison:
            // Scripted prison scenes exist only for steps 1 and 18. Step 1 is shared by the
            // prison, bund, foreign house, knife group, mill and home, which together form the
            // opening walk around the city.
            if (scripted) {
               if (step == 1) {
                  names = new String[]{"真不想到这里来……这里是龙华监狱。听说里面的刑讯手段很是毒辣……真是可怕。",
                        "为了革命事业，我们做出了太多牺牲了……我们一定要开创出新的世界，以慰先灵。",
                        "不要说了，我们快走吧。这辈子我都不希望和这里拉上关系！"};
                  data = new byte[]{2, 0, 2, 99};
               }
               if (step == 18) {
                  // Ellipsis entries count as lines too and get their own byte, which keeps data
                  // aligned with names: here 13 lines pair with 14 bytes.
                  names = new String[]{"（没想到居然连监狱的看守都是我们的成员……果然，革命的潮流是不可阻挡的）",
                        "喂！你在这里干什么！",
                        "我……我是来看我表舅的三儿子的，不知道……",
                        "什么表舅的三儿子！干什么的？",
                        "他，他是在外滩卖茶叶蛋的，一个只要二个角子……",
                        "滚！滚！再不走我打了！",
                        "大爷，我只是想和他见一面，我们有三年零二个月没见了……",
                        "还不滚？是欠揍吧？我告诉你，你兄弟已经被我们打趴了，下个就是你老爸，不快走了照打！",
                        "（志高叛变了！赶快回去告诉负责人！）",
                        "还愣着干什么？快滚，你这欠揍的东西！",
                        "...",
                        "我走 ……我走还不行吗？",
                        "下次敢再来，我会好好收拾你！"};
                  data = new byte[]{0, 12, 0, 12, 0, 12, 0, 12, 0, 12, 0, 0, 12, 99};
               }
            } else {
               // Unscripted visits change at step 20. Before it, a guard drives the hero off and
               // the scene closes with 99; from 20 on, the visit ends in capture and closes with
               // 88. For example step 19 still gets the guard exchange, while step 20 gets the
               // arrest.
               if (step < 20) {
                  names = new String[]{"看什么看？再看老子把你关进去！",
                        "（好凶的家伙，快走吧……）"};
                  data = new byte[]{11, 0, 99};
               } else {
                  names = new String[]{"就是他！把他抓起来！",
                        "可恶，被包围了，跑不掉……"};
                  data = new byte[]{11, 0, 88};
               }
            }
            break;
         case street:
            // The street scene ignores scripted and storyStep and depends only on damageLevel and
            // caught. damageLevel 1 or 2 picks the pursuer's line and first byte (11 or 10).
            // caught 0 or 1 picks between an escape closing with 99 and exhaustion closing with
            // 88. Any other value of either field leaves names null. For example damage 2 with
            // caught 1 gives the generic shout of "stop" with bytes {10, 0, 88}.
            if (damage == 1) {
               if (flag == 0) {
                  names = new String[]{"站住！你是什么人？站住！不要跑！",
                        "（呼……总算逃掉了。）"};
                  data = new byte[]{11, 0, 99};
               }
               if (flag == 1) {
                  names = new String[]{"站住！你是什么人？站住！不要跑！",
                        "（不行，跑不动了……）"};
                  data = new byte[]{11, 0, 88};
               }
            }
            if (damage == 2) {
               if (flag == 0) {
                  names = new String[]{"你，站住！我要逮捕你！",
                        "死印度阿三，还真会追……总算逃掉了。"};
                  data = new byte[]{10, 0, 99};
               }
               if (flag == 1) {
                  names = new String[]{"站住！你是什么人？站住！不要跑！",
                        "（不行，跑不动了……）"};
                  data = new byte[]{10, 0, 88};
               }
            }
            break;
         case bund:
            // Scripted bund scenes are written for steps 1 and 20 only.
            if (scripted) {
               if (step == 1) {
                  names = new String[]{"这里不用我多做介绍了吧？外滩的风光还是和以前一样好呢。",
                        "卖报啦，卖报啦！今天的新闻真正好，七个铜板就买两份报～",
                        "三毛，快过来！",
                        "蒲叔叔！",
                        "张同志，这是三毛，我们的小情报员。在外滩巡捕很多，我们不方便公开活动，很多事情都得靠他帮忙呢。三毛，这是张德发叔叔，我们的同伴。",
                        "叔叔好！",
                        "你好。真是个聪明的孩子，你几岁了？",
                        "十岁了！",
                        "小小年纪就出来卖报……这是帝国主义 、封建主义 、官僚资本主义这三座大山压迫中国人民的铁证啊。",
                        "叔叔，你说什么？我不懂……",
                        "三毛，人人平等的日子很快就会到了，到时候你也可以像别的孩子一样，背起书包去上学！",
                        "太好了，叔叔！到时候 ……能天天吃白面馒头吗？",
                        "可以的，我向你保证！"};
                  data = new byte[]{2, 9, 2, 9, 2, 9, 0, 9, 0, 9, 0, 9, 0, 99};
               }
               if (step == 20) {
                  // This is the longest scene in the method: 23 lines and 24 bytes, in which the
                  // hero is handed the report and sent out of the city.
                  names = new String[]{"（负责人，在哪里呢？大家没事吧……）",
                        "德发同志，你好。负责人在那边。",
                        "冯小姐！负责人他没事吗？",
                        "负责人没事。工会的资料也已经全部转移了。",
                        "德发同志，你来啦。",
                        "负责人！你没事真是太好了……这里是从监狱那边拿到的情报。",
                        "德发同志，辛苦了。这次总工会遭受了不小的打击。",
                        "可恶，没想到蒲志高真的会……",
                        "但是我们还没有失败。各地的工会虽然有被打压，但工人起义的准备仍然在进行，小刀会也有联络我们，会继续支持我们。革命的大潮是谁也挡不住的。",
                        "经过这次打压，敌人的行动稍微有些松懈了。",
                        "我们也要抓住这个机会，完成工人起义的准备。",
                        "说的好。工会已经再次转移到安全的地方了。",
                        "那么，我们赶快行动起来吧！",
                        "在这之前。张同志，有个很重要的任务要你去完成。",
                        "请吩咐，负责人！",
                        "这份文件是到目前的起义准备工作在各方面状况的总结。请你带着他，马上离开上海，将文件交给党中央。",
                        "可是负责人，现在工会严重缺少人手……我希望能留在这里帮您。",
                        "你的处境很危险。敌人知道你的长相，正在城内四处搜捕你。",
                        "可是，可是……",
                        "这是总工会交给你的最后任务！一定要把情报交给党中央！你一定要……活下去！",
                        "是……！我知道了，负责人！我，一定会完成任务！",
                        "车子已经给你准备好了，赶快动身吧。",
                        "负责人……！再见了，祝革命成功！"};
                  data = new byte[]{0, 8, 0, 8, 1, 0, 1, 0, 1, 8, 0, 1, 0, 1, 0, 1, 0, 8, 0, 1, 0, 1, 0, 99};
               }
            } else {
               // Unscripted bund visits return the same two-line exchange at every step and never
               // close with 88, unlike the unscripted branches of the other places.
               names = new String[]{"张叔叔！再给我讲讲新社会的故事吧！",
                     "好啊，三毛。"};
               data = new byte[]{9, 0, 99};
            }
            break;
         case foreignHouse:
            // Scripted foreign house scenes exist for steps 1, 5 and 16.
            if (scripted) {
               if (step == 1) {
                  names = new String[]{"感觉如何？很热闹吧？这里是英租界的洋行。",
                        "看上去的确是一片繁华的景像呢。在这表象之下，掩藏了多少工人的血汗啊？",
                        "张同志的觉悟真高。我第一次来这里的时候，除了惊叹，什么都没想呢。"};
                  data = new byte[]{2, 0, 2, 99};
               }
               if (step == 5) {
                  // The step 5 scene acts out the password exchange set up in the guild at step 4:
                  // a time one hour early is answered with a time one hour late.
                  names = new String[]{"（到了。附近看不到拿着《申报》的人……也许是还没到吧。）",
                        "（嗯？那边过来了一位右手拿着报纸的女子……)",
                        "（手上拿的是今天的《申报》。难道就是她？现在的时间是……二点一刻）",
                        "对不起，小姐。可以问下现在几点吗？",
                        "现在……差不多一点一刻吧。",
                        "不是三点一刻吗，同志？",
                        "是，同志。",
                        "可找到你了。我是张德发，邓负责人派我来这里和你接头。",
                        "我叫冯程程。文件在这里，请一定交给总工会。最近敌人的活动变得活跃了，对工人的监视也有所加强。不知道是不是收到了什么消息？请转告负责人要小心谨慎，我会继续调查的。",
                        "...",
                        "是。我在此代表广大的工人兄弟，谢谢冯小姐为我们所做的一切。",
                        "谢谢。也希望新的时代早日到来。"};
                  data = new byte[]{0, 0, 0, 0, 8, 0, 8, 0, 8, 0, 0, 8, 99};
               }
               if (step == 16) {
                  names = new String[]{"（冯程程在哪里啊……）",
                        "是你？在这里干什么？总工会有危险，赶快去通知负责人！",
                        "是邓负责人让我来找你的。纱厂工会出事，我们已经知道了。工会现在移动到了其它地方，那里只有总工会的成员才知道。",
                        "情况比这还糟！蒲志高被抓了！",
                        "……什么？",
                        "敌人不只对纱厂工会下了手。其它工会的也有遭到搜捕，当时蒲志高也在其中的一个工会。",
                        "蒲志高也被抓了？我必须立刻回去通知负责人。",
                        "注意！虽然工会已经换了地点，仍然有被敌人盯上的可能，特别在是总工会的同志也被敌人逮捕的情况下。回工会的时候，一定要注意周围有没有可疑的人物！",
                        "谢谢你的提醒！"};
                  data = new byte[]{0, 8, 0, 8, 0, 8, 0, 8, 0, 99};
               }
            } else {
               // As at the prison, unscripted visits switch to the capture exchange from step 20
               // on.
               if (step < 20) {
                  names = new String[]{"上海的街头，到处是一片虚假的繁荣景象。"};
                  data = new byte[]{0, 99};
               } else {
                  names = new String[]{"就是他！把他抓起来！",
                        "可恶，被包围了，跑不掉 ……"};
                  data = new byte[]{11, 0, 88};
               }
            }
            break;
         case knifeGroup:
            // Scripted knife group scenes exist for steps 1, 10 and 14.
            if (scripted) {
               if (step == 1) {
                  names = new String[]{"这里是民间组织，小刀会的地盘。简单的说，这帮家伙就是地头蛇。",
                        "但他们具有相当的实力。如果能够争取到他们加入这次起义，应该能对我们有很大的帮助。",
                        "邓负责人正在想办法和小刀会的首脑会面。让我们期待他的好消息吧。"};
                  data = new byte[]{2, 0, 2, 99};
               }
               if (step == 10) {
                  // Eighteen lines pair with nineteen bytes here; the run of ellipsis and
                  // inner-thought lines each keeps its own byte so later lines stay aligned.
                  names = new String[]{"我们到了。按之前说的，你在外面等我，看不对的话就马上走！",
                        "是！……负责人。",
                        "怎么了？",
                        "你……要小心啊。",
                        "啊。放心吧。你看，他们已经出来迎接了。",
                        "邓先生，欢迎欢迎！大哥在里面等你，请。",
                        "有劳了。",
                        "(我在这里等吧……）",
                        "...",
                        "（这么久还没出来……不会出什么事吧？）",
                        "...",
                        "（怎么办？负责人还没出来。要进行后备的计划吗？）",
                        "（不，现在也没有出现异常情况，再等等吧……）",
                        "...",
                        "负责人！你没事吧！",
                        "啊，还好吧。",
                        "那么，谈判的事……",
                        "这里说不方便。我们先回工会吧，相信志高也等急了呢。"};
                  data = new byte[]{1, 0, 1, 0, 1, 6, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 1, 99};
               }
               if (step == 14) {
                  names = new String[]{"站住！敢到小刀会门口探头探脑的，活的不耐烦了吗？",
                        "我是张德发，总工会的邓同志让我送文件过来。",
                        "……一本正经的家伙真讨厌。把文件给我，我拿去给大哥就是了！",
                        "负责人有交代，文件必须面送贵方许大哥。",
                        "嘿！你小子怎么不识抬举呢！把文件拿来，然后就滚吧！",
                        "你……",
                        "（不行，负责人交代不能和他们起冲突）",
                        "是谁在外面吵闹啊？",
                        "大，大哥！都，都是这小子不好，在外面吵吵嚷嚷的，我这就赶他走！",
                        "哦？我认识你。你是工会的吧？那天邓兄过来的时候，你在下面一直等着呢。",
                        "我是工会的张德发。总工会的邓同志让我送这份文件过来。",
                        "多谢了。回去告诉你们负责人，小刀会答应的事情一定会做到的。"};
                  data = new byte[]{6, 0, 6, 0, 6, 0, 0, 7, 6, 7, 0, 7, 99};
               }
            } else {
               // Unscripted visits switch to capture at step 20, with bytes {11, 0, 88}.
               if (step < 20) {
                  names = new String[]{"这里是小刀会的地盘，没事的话就快滚！",
                        "好好好，我走就是……"};
                  data = new byte[]{11, 0, 99};
               } else {
                  names = new String[]{"就是他！把他抓起来！",
                        "可恶，被包围了，跑不掉……"};
                  data = new byte[]{11, 0, 88};
               }
            }
            break;
         case mill:
            // Scripted mill scenes exist for steps 1, 3, 7 and 12.
            if (scripted) {
               if (step == 1) {
                  names = new String[]{"这里是永安纱厂，上海最大的工厂。这里的工人们被黑心的资本家剥削，没日没夜的工作，得到的工钱却是仅够糊口。",
                        "这种状况不能再持续下去。我们要号召工人兄弟们站起来，反对资本家的剥削！",
                        "说的好！纱厂的工人已经响应我们的号召，成立了工会分部。我们的力量正在加强中。"};
                  data = new byte[]{2, 0, 2, 99};
               }
               if (step == 3) {
                  names = new String[]{"欢迎你，蒲同志。",
                        "欢迎。这位是……？",
                        "这是张德发张同志，从外地来支持和协助我们的工作的。张同志，这是纱厂工会的负责人范刚，他是去年入的党。参加了之前的2次起义，是位斗争经验丰富的同志。",
                        "范刚同志你好。",
                        "叫我阿刚就好。这是秀梅同志，和我一样是工会的成员。",
                        "张同志你好。",
                        "阿刚，最近纱厂的情况如何？",
                        "纱厂的工人们已经做好准备了。一切就等总工会的通知了！",
                        "蒲同志，这里是准备状况的书面报告，请代交给总工会。",
                        "好的。其它工厂的情况如何？你们这边有什么消息吗？",
                        "工人们的日子越来越难过了，资本家的剥削一天比一天厉害。大家都想起来改变这个局面，但有些工厂担心会被报复，还没有明确的行动。",
                        "我们的宣传工作还要加强呢。阿刚，纱厂这边就交给你了。行动的日子近了，要小心别让敌人知道了消息。",
                        "放心吧蒲同志。",
                        "张同志，我们先回总工会吧。"};
                  data = new byte[]{3, 4, 2, 0, 3, 4, 2, 3, 4, 0, 3, 2, 3, 2, 99};
               }
               if (step == 7) {
                  names = new String[]{"（嗯？那边有个人鬼鬼祟祟的不知道在做什么……）",
                        "你在做什么？",
                        "没，没什么！（转身想走）",
                        "没事就别急着走！说，你在这儿探头探脑的想干什么！",
                        "说什么探头探脑……你又是谁？你到这儿来干吗？快说，要不我叫人过来！",
                        "发生什么事了……啊，是张同志！",
                        "张同志？",
                        "阿刚，他是……？",
                        "他是阿旺，也是纱厂的工人。",
                        "你们有事吧？我有事先走了！（离开）",
                        "阿刚，刚才这家伙在门口探头探脑的。你要小心点。",
                        "阿旺虽然平时胆小，但也是被资本家残酷剥削的工人，是可以争取过来的。为了革命，我们要寻找尽可能多的同志。",
                        "还是要注意些的好。敌人不是那么简单的。",
                        "...",
                        "谢谢总工会对我们的关心。我们会注意的！",
                        "（还是有点担心……算了，现在先回工会吧）"};
                  data = new byte[]{0, 0, 5, 0, 5, 3, 5, 0, 3, 5, 0, 3, 0, 0, 3, 0, 99};
               }
               if (step == 12) {
                  names = new String[]{"...",
                        "……情况就是这样，请代告知总工会。",
                        "好，阿刚，真是辛苦你了。",
                        "这是为了争取我们工人应有的权利。工人兄弟们的现状必须加以改变。",
                        "说的好。那我先回工会了。",
                        "张同志慢走。",
                        "（嗯？那边有人在往这边张望，之前好象在哪里见过他）",
                        "张同志，怎么了？",
                        "（他跑掉了……到底是谁？）",
                        "没什么……阿刚，我先回总工会汇报。行动的日子近了，你们要多加小心，这次行动决不能失败！"};
                  data = new byte[]{0, 3, 0, 3, 0, 3, 0, 3, 0, 0, 99};
               }
            } else {
               // The mill turns hostile from step 16, earlier than the step 20 used at the prison,
               // foreign house and knife group. For example step 17 here yields the arrest
               // exchange.
               if (step < 16) {
                  names = new String[]{"这里是纱厂。分工会的阿刚是个很不错的同志呢。"};
                  data = new byte[]{0, 99};
               } else {
                  names = new String[]{"就是他！把他抓起来！",
                        "可恶，被包围了，跑不掉……"};
                  data = new byte[]{11, 0, 88};
               }
            }
            break;
         case guild:
            // The guild has the most scripted scenes: steps 0, 2, 4, 6, 8, 9, 11, 13 and 15. Step
            // 0 is the only scene in the method written for step 0.
            if (scripted) {
               if (step == 0) {
                  names = new String[]{"张德发同志你好！我是总工会负责人邓伯方。这位是蒲志高，和你一样是地下联络员。",
                        "同志你好。",
                        "你好。",
                        "如你所知的，工会正在组织第三次工人武装起义。虽然之前的二次起义都失败了，但在广大的工人群众中，我们获得了广泛的群众基础。有了人民做我们的后盾，这次的成功一定会属于我们！",
                        "负责人，请给我下命令吧。",
                        "你刚到上海，对附近地区的形势还不了解，先由蒲同志带你出去走走，熟悉周围。你有什么问题就问他吧。",
                        "张同志，我们走吧。",
                        "把附近环境摸熟后就回来，组织会安排任务给你。"};
                  data = new byte[]{1, 2, 0, 1, 0, 1, 2, 1, 99};
               }
               if (step == 2) {
                  names = new String[]{"张同志，欢迎回来。周围的情况已经有了大致的了解了吧？",
                        "是的。",
                        "很好。志高，你和张同志一起去永安纱厂，问问纱厂工会负责人关于起义的准备情况。",
                        "好的。张同志，我们走吧。",
                        "纱厂工人是我们起义的重要力量，不能出任何差错。你们要特别注意这一点。",
                        "我会注意的。"};
                  data = new byte[]{1, 0, 1, 0, 1, 0, 99};
               }
               if (step == 4) {
                  names = new String[]{"负责人，我们回来了。",
                        "纱厂的准备状况如何了？",
                        "纱厂的情况良好。阿刚正在联络其它工厂工会的负责人，这里是他的报告。",
                        "好。工人对资本家的压迫已经感觉无法忍受了，这次起义我们要发动尽可能多的工人兄弟。志高，你再到其它工厂的工会去，了解他们的准备状况。",
                        "好的，负责人。",
                        "...",
                        "张德发同志，有任务要交给你。请你去花旗洋行门口，我们有位女联络员会在那里和你接头，并且把情报交给你。",
                        "我怎么认出她呢？",
                        "做为标记，你左手上拿一份今天的 《申报》。她的话，右手会拿一份。问她现在的时间是几点，她的回答会比确切的时间要早一个小时。",
                        "可是，我怎么知道时间呢？我也没有表……",
                        "不用担心，洋行楼顶有座大钟。她说完后，你要回答她一个时间，比正确时间晚一个小时。这样她就知道你是谁了。",
                        "好的，我知道了。",
                        "事不宜迟，你这就出发吧。"};
                  data = new byte[]{2, 1, 2, 1, 2, 0, 1, 0, 1, 0, 1, 0, 1, 99};
               }
               if (step == 6) {
                  names = new String[]{"负责人，我回来了。这是冯程程交给你的情报。",
                        "太好了，不愧是冯程程，总是能够从敌人那里获得第一手的情报。这次的起义多亏有她帮忙呢。",
                        "冯程程说最近敌人的活动变得频繁了，要我们注意，不要泄漏消息。",
                        "从其它情报员那里也得到了相同的情报。张德发同志，马上去永安纱厂，告诉阿刚要多多注意周围的情况。",
                        "嗯，我马上去。"};
                  data = new byte[]{0, 1, 0, 1, 0, 99};
               }
               if (step == 8) {
                  names = new String[]{"负责人，我回来了……咦？他不在？",
                        "张同志，你回来啦。邓负责人去和小刀会的首脑见面了。",
                        "负责人和小刀会搭上线了？能成功让他们加入革命队伍就好了。",
                        "小刀会的确有很强的力量。但他们革命觉悟不高，还带有自私自利的不良习气。我个人不是很欢迎他们加入革命队伍 ……",
                        "（推门进来）……但是为了革命的成功，小刀会的加入是必要的。",
                        "负责人！你回来了！和小刀会谈的怎么样了？",
                        "小刀会的觉悟比我们预想的要高，这次取得了相当的进展。",
                        "利用小刀会的情报网络，很多事情会变得方便呢。",
                        "先不要高兴太早。明天我会和小刀会的总把子见面，在那之前，一切都还是未知数。德发同志，明天你和我一起过去，在门口等我。要是我很久都没有出来，或者是有什么异常的情况发生，你必须马上离开！不要硬来，一切以革命的正常进行为优先！知道了吗？",
                        "负责人，你……是！我知道了！",
                        "志高同志在工会等待消息，做好应变的准备。",
                        "是。",
                        "好。德发同志，准备好后我们在这里集，一起到小刀会去。"};
                  data = new byte[]{0, 2, 0, 2, 1, 2, 1, 0, 1, 0, 1, 2, 0, 99};
               }
               if (step == 9) {
                  names = new String[]{"你来啦。准备好了吧？",
                        "是的，负责人。",
                        "那我们就去小刀会吧。志高同志，工会这边就先交给你了。",
                        "好的。负责人你要小心啊。",
                        "小刀会的总把子，许文强……黑白两道通吃的老手。……有点不好对付呢。",
                        "……负责人？",
                        "在这里讨论也没什么用。我们走吧。"};
                  data = new byte[]{1, 0, 1, 2, 1, 0, 1, 99};
               }
               if (step == 11) {
                  names = new String[]{"负责人，你回来了！太好了！和小刀会他们谈的怎样了？",
                        "谈判相当成功。小刀会答应和我们一起行动。",
                        "太好了！",
                        "我们还不能太放心。小刀会相当会见风使舵，如果形式对我们不利，他们就不会和我们一起行动。",
                        "那么，在接下来的日子里我们一定要保证起义准备工作的顺利进行，不能出任何差错。",
                        "正是这样。大家之后也要加油！",
                        "是！",
                        "就先这样吧。之后我会写份正式的文书给小刀会，具体说明需要他们帮忙的各个方面。现在我们先确认下各个分工会的情况。",
                        "好的，负责人。",
                        "德发同志，你去纱厂工会，和他们再次确认行动的准备情况。志高，你去其它的工厂工会确认情况。",
                        "好，我现在就去。"};
                  data = new byte[]{2, 1, 2, 1, 0, 1, 2, 1, 0, 1, 0, 99};
               }
               if (step == 13) {
                  names = new String[]{"负责人，我回来了。这份文件是纱厂工会关于准备情况的报告。",
                        "（阅读报告）德发同志，辛苦了。我这边已经准备好了给小刀会的文件，你能帮我送过去吗？文件关系重大，一定要确实地交到对方首脑手里。",
                        "我知道了。"};
                  data = new byte[]{0, 1, 0, 99};
               }
               if (step == 15) {
                  // The step 15 scene is 24 lines with 25 bytes, and it is the turning point after
                  // which the mill and guild branches switch to capture for unscripted visits.
                  names = new String[]{"负责人，我回来了。",
                        "辛苦了。文件送到了吧？",
                        "是。小刀会的许文强让我转告您，小刀会答应的事情就一定会办到。",
                        "好！这下我们的计划就可以说是成功了。之后只要继续准备就可以了……",
                        "...",
                        "……这里是总工会吗？",
                        "秀梅！你怎么到这里来了？",
                        "怎么回事？她是……？",
                        "她是纱厂工会的秀梅，阿刚的帮手。秀梅，出什么事了？",
                        "阿刚被抓走了！他和我正在工会办公，忽然来了一群警察把他带走了。我从窗户逃了出来，阿刚告诉了我总工会的地址，让我马上过来。",
                        "纱厂工会出事了吗……难道起义的消息被敌人知道了？",
                        "是阿旺出卖了我们！我看见他混在来捉阿刚的警察中间。",
                        "是阿旺？可恶，果然是他……我那时该多提醒阿刚的……可恶！",
                        "怎么办？你们要救救阿刚！",
                        "负责人，怎么办？",
                        "敌人动手了，这里也不安全了。我们必须把工会转移到其它地点。德发，我们先转到你住的地方去，那里只有总工会的同志知道。",
                        "是，负责人。可是，志高同志还没有回来……",
                        "我会在窗外做好暗号，他看到后就会明白。",
                        "秀梅同志，纱厂现在应该不安定，你还不能回去，先在我们这边躲一躲吧，等安全了再回去。",
                        "是……我知道了。",
                        "张德发同志，请你去洋行联络冯程程，将情况告诉她，并请她想办法取得敌人动向的情报。",
                        "是。",
                        "我会把工会的资料转移到你的住所，你完成任务后就到那里会合。记住！以后再也不要去纱厂或者回到这里，敌人一定会在这两个地方展开搜捕！",
                        "是。那么……我先去洋行了，各位小心。"};
                  data = new byte[]{0, 1, 0, 1, 0, 4, 0, 1, 0, 4, 1, 4, 0, 4, 0, 1, 0, 1, 1, 4, 1, 0, 1, 0, 99};
               }
            } else {
               // The two tests, below 16 and 16 or above, cover every step, so an unscripted guild
               // visit always produces lines.
               if (step < 16) {
                  names = new String[]{"负责人，您辛苦了。偶尔也休息一下吧。",
                        "为了革命事业的成功，个人的辛苦又算得了什么呢。"};
                  data = new byte[]{0, 1, 99};
               }
               if (step >= 16) {
                  names = new String[]{"就是他！把他抓起来！",
                        "可恶，被包围了，跑不掉……"};
                  data = new byte[]{11, 0, 88};
               }
            }
            break;
         case home:
            // Scripted home scenes exist for steps 1, 17 and 19.
            if (scripted) {
               if (step == 1) {
                  names = new String[]{"张同志，感谢你从外地赶到上海支持我们的工作。这里是工会为你安排的住处，你可以在这里休息。",
                        "谢谢组织对我的关心。"};
                  data = new byte[]{2, 0, 99};
               }
               if (step == 17) {
                  names = new String[]{"负责人！你还好吧？蒲志高同志被敌人抓住了！",
                        "什么！敌人的行动……好快。这里也不安全了。",
                        "负责人，怎么办？",
                        "明明只差一两天就可以了……总工会不能没有人在……",
                        "负责人？",
                        "德发同志，有重要的任务要交给你。",
                        "负责人，请吩咐！",
                        "志高同志和阿刚他们应该被监禁在龙华监狱。你的任务是去监狱和我们的秘密情报员接头，获取情报，我们将根据它安排下一步的行动。",
                        "监狱也有我们的情报员？太好了。",
                        "他是监狱的看守之一。你到那边后，用以下的办法和他接头……",
                        "...",
                        "这次的任务很危险！一有不对就赶快逃！知道了吗？",
                        "是，负责人！",
                        "拿到情报后，立刻回到这里，不要去任何地方！回来的时候也要注意，如果这里也已经被敌人发现，我会在门口留下暗号，我们在外滩会面。"};
                  data = new byte[]{0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 99};
               }
               if (step == 19) {
                  // This is the only scripted scene where the byte for the second line is 11, the
                  // same first byte used by the unscripted capture exchanges; it still closes with
                  // 99.
                  names = new String[]{"（门口有暗号！赶快离开这里！）",
                        "什么人？站住！",
                        "（不知道负责人怎样了 ……马上赶到联络点！敌人的搜捕已经开始，没时间了！）"};
                  data = new byte[]{0, 11, 0, 99};
               }
            } else {
               // The three tests, below 16, 16 through 19, and above 19, cover every step without
               // overlap. Home therefore stays safe four steps longer than the mill and guild and
               // turns hostile from step 20.
               if (step < 16) {
                  names = new String[]{"好累，休息一下吧。", "..."};
                  data = new byte[]{0, 0, 99};
               }
               if (step >= 16 && step <= 19) {
                  names = new String[]{"负责人，我回来了。",
                        "辛苦了，休息一下吧。", "..."};
                  data = new byte[]{0, 1, 0, 99};
               }
               if (step > 19) {
                  names = new String[]{"就是他！把他抓起来！",
                        "可恶，被包围了，跑不掉……"};
                  data = new byte[]{11, 0, 88};
               }
            }
            break;
      }
      // count and names come from the same array, and data is stored as built. So names[i] lines
      // up with data[i] for i below count, and the closing 99 or 88 sits at data[count].
      dialogs.count = names.length;
      dialogs.names = names;
      dialogs.data = data;
      return dialogs;
   }

   /**
    * Returns the ending text for steps 21 and 22 and null for every other step, using the same
    * step mapping as getEndImage. The text is already broken into short fragments, several of
    * which split a sentence mid-phrase, so the array order must be kept when it is shown.
    */
   public String[] getEndingText() {
      String[] text = null;
      switch (GameCanvas.storyStep) {
         case 21:
            text = new String[]{"1927年3月21日，", "上海工人阶级在经历", "了两次失败后，终于", "成功举行了第三次武", "装起义。你为了革命", "四处奔波，为革命的", "成功做出了不可磨灭", "的贡献。"};
            break;
         case 22:
            text = new String[]{"1927年3月21日，", "上海工人阶级在中国", "共产党领导下，成举", "行了第三次武装起义", "。在狱中的你听着外", "面传来的胜利的欢呼", "，欣慰地笑了。       "};
            break;
      }
      return text;
   }
}
