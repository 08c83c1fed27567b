/*
 * Builds a character trie of sensitive words from the asset sensitive_word.txt for later matching.
 * initKeyWord reads the file one word per line into a set, then turns the set into nested HashMaps
 * keyed by Character, where each node also holds an "isEnd" entry of "0" or "1" marking whether a
 * word ends there. The String key "isEnd" never equals a Character key, so both live in the same
 * map.
 */
package robot.kidsmind.com.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class SensitiveWordInit {
    private String ENCODING = "UTF-8";    //字符编码
    @SuppressWarnings("rawtypes")
    public HashMap sensitiveWordMap;

    public SensitiveWordInit(Context context){
        this.context = context;
    }
    private Context context;

    /**
     * 初始化
     */
    public Map initKeyWord(){
        try {
            //读取敏感词库
            Set<String> keyWordSet = readSensitiveWordFile();
            //将敏感词库加入到HashMap中
            addSensitiveWordToHashMap(keyWordSet);
        }catch (Exception e) {
            e.printStackTrace();
        }
        // If reading the asset throws, the stack trace is printed and this returns the field as it
        // was, which on a first call is null.
        return sensitiveWordMap;
    }


    /**
     * 将敏感词放入HashMap中，构建一个DFA算法模型：<br>
     * 中 = {
     *      isEnd = 0
     *      国 = {<br>
     *           isEnd = 1
     *           人 = {isEnd = 0
     *                民 = {isEnd = 1}
     *                }
     *           男  = {
     *           	   isEnd = 0
     *           		人 = {
     *           			isEnd = 1
     *           			}
     *           	}
     *           }
     *      }
     *  五 = {
     *      isEnd = 0
     *      星 = {
     *          isEnd = 0
     *          红 = {
     *              isEnd = 0
     *              旗 = {
     *                  isEnd = 1
     *                  }
     *              }
     *          }
     *      }
     * @param keyWordSet  敏感词库
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    private void addSensitiveWordToHashMap(Set<String> keyWordSet) {
        sensitiveWordMap = new HashMap(keyWordSet.size());     //初始化敏感词容器，减少扩容操作
        String key = null;
        Map  nowMap = null;
        Map<String, String> newWorMap = null;
        //迭代keyWordSet
        Iterator<String> iterator = keyWordSet.iterator();
        while(iterator.hasNext()){
            key = iterator.next();    //关键字
            nowMap = sensitiveWordMap;
            // Example: adding "ab" then "abc" gives a={isEnd 0, b={isEnd 1, c={isEnd 1}}}, where
            // the second word reuses a and b and creates only c. An empty line adds nothing
            // because this loop never runs.
            for(int i = 0 ; i < key.length() ; i++){
                char keyChar = key.charAt(i);       //转换成char型
                Object wordMap = nowMap.get(keyChar);       //获取
                if(wordMap != null){        //如果存在该key，直接赋值
                    nowMap = (Map) wordMap;
                }else{     //不存在则，则构建一个map，同时将isEnd设置为0，因为他不是最后一个
                    newWorMap = new HashMap<String,String>();
                    newWorMap.put("isEnd", "0");     //不是最后一个
                    nowMap.put(keyChar, newWorMap);
                    nowMap = newWorMap;
                }
                // Only a word's last character sets isEnd to 1 and nothing resets it to 0, so a
                // word that is a prefix of another keeps its end mark in either insertion order.
                if(i == key.length() - 1){
                    nowMap.put("isEnd", "1");    //最后一个
                }
            }
        }
    }

    /**
     * 读取敏感词库中的内容，将内容添加到set集合中
     * @return 敏感词集合
     * @throws Exception 文件不存在或读取失败
     */
    @SuppressWarnings("resource")
    private Set<String> readSensitiveWordFile() throws Exception{
        Set<String> set = null;

        InputStream in = context.getAssets().open("sensitive_word.txt");//读取文件
        try {
            if(in != null){
                InputStreamReader read = new InputStreamReader(in,ENCODING);     //考虑到编码格式
                set = new HashSet<String>();
                BufferedReader bufferedReader = new BufferedReader(read);
                String txt = null;
                //读取文件，将文件内容放入到set中
                while((txt = bufferedReader.readLine()) != null){
                    // Lines are stored exactly as read, without trimming, so spaces around a word
                    // become part of it, and the set drops duplicate lines.
                    set.add(txt);
                }
            }else{
                throw new Exception("敏感词库文件不存在");
            }
        } catch (Exception e) {
            throw e;
        }finally{
            in.close();//关闭文件流
        }
        return set;
    }

}
