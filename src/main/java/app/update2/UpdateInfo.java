/*
 * Holds the update state of one module, which comes as two packages, a big one and a small part
 * one. Each package has its own URL, local path, version, checksum, size, download progress and
 * status. The helpers keep the download flags consistent with the disk. resetDownload deletes a
 * package's local file and clears its resume block id, downloaded size and completion flag.
 * isDownloaded checks the flag against the file's existence and clears the record when they
 * disagree. Instances sort by updateType alone.
 */
package app.update2;

import java.io.File;

/**
 * 描述升级信息
 * @ClassName: UpdateInfo 
 */
public class UpdateInfo implements Comparable<UpdateInfo> {
    /** 模块id*/
    public int id;
    /** 模块名字*/
    public String model;
    /**大升级包下载地址*/
    public String downloadUrl;
    /** 小升级包下载地址*/
    public String downPartLoadUrl;
    /** 大升级包文件保存本地路径*/
    public String localFilePath = "";
    /** 小升级包文件保存本地路径*/
    public String localPartFilePath = "";
    /** 大升级包文件名*/
    public String fileName;
    /** 小升级包文件名*/
    public String filePartName;
    /**大升级包版本*/
    public String version = "";
    /**小升级包版本*/
    public String partVersion = "";
    /** 大块文件id*/
    public String blockId;
    /** 小块文件id*/
    public String blockPartId;
    /**大块已经下载大小*/
    public String blockDownSize;
    /**小块已经下载大小*/
    public String blockPartDownSize;
    /**大升级包文件MD5码*/
    public String md5Code = "";
    /**小升级包文件MD5码*/
    public String md5PartCode = "";
    /** 大升级包是否完全下载完成*/
    public boolean isDownload;
    /** 小升级包是否完全下载完成*/
    public boolean isPartDownload;
    /** 大升级包文件总大小(字节)*/
    public long fileSize = 0;
    /** 小升级包文件总大小(字节)*/
    public long partFileSize = 0;
    /** 大升级包文件描述文件大小*/
    public long descSize = 0;
    /** 小升级包文件描述文件大小*/
    public long descPartSize = 0;
    /** 大升级包更新时间*/
    public long bigUpdateTime = 0;
    /** 小升级包更新时间*/
    public long smallUpdateTime = 0;
    /** 1 大升级包 2小升级包 3都升级 4都不升级 */
    public int updateType = -1;
    /**描述信息*/
    public String des;
    /** 英文描述信息*/
    public String desEn;
    /** 法文描述信息*/
    public String desFr;
    /** 中文描述信息*/
    public String desCn;
    /** 繁体中文描述信息*/
    public String desCnt;
    /** 意大利描述信息*/
    public String desIt;
    /** 葡萄牙描述信息*/
    public String desPt;
    /** 西班牙描述信息*/
    public String desEs;
    /** 俄语 描述信息*/
    public String desRu;
    /** 德语 描述信息*/
    public String desDe;
    /**大升级包下载已经完成大小*/
    public long curDownloadSize;
    /**小升级包下载已经完成大小*/
    public long  curPartDownloadSize;
    /**大升级包下载错误码*/
    public int downErrcode = 0;
    /**小升级包下载错误码*/
    public int partDownErrcode = 0;
    /**
    *大升级包下载状态 
    */
    public int  downLoadStatus = 4;
    /**小升级包下载状态，分类同上 */
    public int  partDownLoadStatus = 4;
    /**是否需要升级 默认为false*/
    public boolean isNeedUpdate = false;
    /**该升级模块现在的版本*/
    public String modelVersion = "";
    /**是否推荐更新*/
    public int updateSuggest;

    /**
     * 删除本地大块升级包
     */
    private void clearLocalFile(){
        // Clears the resume block id and size along with the file, so the next download of the big
        // package starts from zero.
        blockId = "";
        blockDownSize = "";
        File file = new File(localFilePath);
        if(file.exists()){
            file.delete();
        }
        isDownload = false;
        curDownloadSize = 0;
    }

    /**
     * 删除本地小块升级包
     */
    private void clearLocalPartFile(){
        blockPartId = "";
        blockPartDownSize = "";
        File file = null;
        // The null check lets a record whose part path is null be cleared without an exception.
        if(localPartFilePath != null){
            file = new File(localPartFilePath);
        }
        if(file != null && file.exists()){
            file.delete();
        }
        isPartDownload = false;
        curPartDownloadSize = 0;
    }

    /**
     * Orders by updateType ascending, so the default -1 sorts before types 1 to 4; equal types
     * compare as 0 whatever the other fields hold, and a stable sort keeps them in input order.
     */
    @Override
    public int compareTo(UpdateInfo another) {
        if(this.updateType > another.updateType)
            return 1;
        if(this.updateType < another.updateType)
            return -1;
        return 0;
    }

    /**
     * 重置下载断点文件信息
     * @param packType 表示哪个块文件
     */
    public void resetDownload(int packType){
        // 1 clears only the big package, 2 only the small one, and any other value, including 0
        // and 3, clears both.
        switch (packType) {
            case 1:
                clearLocalFile();
                break;
            case 2:
                clearLocalPartFile();
                break;

            default:
                clearLocalFile();
                clearLocalPartFile();
                break;
        }
    }
    /**
     * 根据packType判断是否已经下载完成
     * @return 为true时表示已经完成下载
     */
    public boolean isDownloaded(int packType){
        // Returns true only when the completion flag is set and the file exists; any other outcome
        // for types 1 to 3 clears the matching record, so a missing file forces a full
        // re-download, while other packType values return false and clear nothing.
        File file;
        switch (packType) {
            case 1:
                if(!isDownload){
                    clearLocalFile();
                    break;
                }
                // A set flag with the file gone is treated the same as never downloaded.
                file = new File(localFilePath);
                if(file.exists())
                    return true;
                else
                    clearLocalFile();
                break;

            case 2:
                if(!isPartDownload){
                    clearLocalPartFile();
                    break;
                }
                file = new File(localPartFilePath);
                if(file.exists())
                    return true;
                else
                    clearLocalPartFile();
                break;

            // Type 3 needs both packages, and a miss on either resets both; for example,
            // isDownload true with its file present but isPartDownload false calls
            // resetDownload(0), which also deletes the finished big file, and the method returns
            // false.
            case 3:
                if(!isDownload){
                    resetDownload(0);
                    break;
                }
                file = new File(localFilePath);
                if(!file.exists()){
                    resetDownload(0);
                    break;
                }
                if(!isPartDownload){
                    resetDownload(0);
                    break;
                }
                file = new File(localPartFilePath);
                if(file.exists())
                    return true;
                else
                    resetDownload(0);
                break;

        }
        return false;
    }
    
    @Override
    public String toString() {
        // Lists every field for logging; updateSuggest appears under the label suggest.
        return "UpdateInfo{" +
            "id=" + id +
            ", model='" + model + '\'' +
            ", downloadUrl='" + downloadUrl + '\'' +
            ", downPartLoadUrl='" + downPartLoadUrl + '\'' +
            ", localFilePath='" + localFilePath + '\'' +
            ", localPartFilePath='" + localPartFilePath + '\'' +
            ", fileName='" + fileName + '\'' +
            ", filePartName='" + filePartName + '\'' +
            ", version='" + version + '\'' +
            ", partVersion='" + partVersion + '\'' +
            ", blockId='" + blockId + '\'' +
            ", blockPartId='" + blockPartId + '\'' +
            ", blockDownSize='" + blockDownSize + '\'' +
            ", blockPartDownSize='" + blockPartDownSize + '\'' +
            ", md5Code='" + md5Code + '\'' +
            ", md5PartCode='" + md5PartCode + '\'' +
            ", isDownload=" + isDownload +
            ", isPartDownload=" + isPartDownload +
            ", fileSize=" + fileSize +
            ", partFileSize=" + partFileSize +
            ", descSize=" + descSize +
            ", descPartSize=" + descPartSize +
            ", bigUpdateTime=" + bigUpdateTime +
            ", smallUpdateTime=" + smallUpdateTime +
            ", updateType=" + updateType +
            ", des='" + des + '\'' +
            ", desEn='" + desEn + '\'' +
            ", desFr='" + desFr + '\'' +
            ", desCn='" + desCn + '\'' +
            ", desCnt='" + desCnt + '\'' +
            ", desIt='" + desIt + '\'' +
            ", desPt='" + desPt + '\'' +
            ", desEs='" + desEs + '\'' +
            ", desRu='" + desRu + '\'' +
            ", desDe='" + desDe + '\'' +
            ", curDownloadSize=" + curDownloadSize +
            ", curPartDownloadSize=" + curPartDownloadSize +
            ", downErrcode=" + downErrcode +
            ", partDownErrcode=" + partDownErrcode +
            ", downLoadStatus=" + downLoadStatus +
            ", partDownLoadStatus=" + partDownLoadStatus +
            ", isNeedUpdate=" + isNeedUpdate +
            ", modelVersion='" + modelVersion + '\'' +
            ", suggest=" + updateSuggest +
            '}';
    }
}
