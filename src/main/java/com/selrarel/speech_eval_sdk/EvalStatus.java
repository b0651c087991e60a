/*
 * Defines the SDK's status values as code/message pairs, each one a Status built through a single
 * constructor that picks the message by language. The constructor reads
 * SpeechEval.EvalParams.getLanguage(). For "zh" it keeps the given message; otherwise a switch on
 * the code supplies a fixed English message and falls back to the given one for codes it does not
 * list. The static constants are built once when EvalStatus is initialized, while create, of and
 * withDetail build new Status objects that read the language at call time. toJson renders a status
 * plus an optional detail as a JSON object string, and Status compares and hashes by code alone.
 */
package com.selrarel.speech_eval_sdk;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members and has Status as its instance type; two constants with the same code
 * compare equal whatever their field names or messages.
 */
public abstract class EvalStatus {
    /**
     * Every constant runs the Status constructor once during class initialization, so its message
     * reflects the language set at that moment; a later language change leaves these messages as
     * they were, since Status has no setters.
     */
    public static Status SUCCESS = new Status("00000" , "success");
    public static Status TIMEOUT = new Status("11111" , "timeout");
    /**
     * The messages given here are used as they stand when the language is "zh"; for other
     * languages the constructor replaces them with the English text of the matching case, e.g.
     * "11010" becomes "Token retrieval timeout".
     */
    public static Status TOKEN_TIMEOUT = new Status("11010",  "获取token超时");
    public static Status SIGNATURE_ERROR = new Status("11011",  "signature错误");
    public static Status APP_ID_UNAVAILABLE = new Status("11012",  "appid不可用");
    public static Status APP_ID_NOT_FOUND = new Status("11013",  "appid不存在");
    public static Status TOKEN_GENERATION_ERROR = new Status("11014",  "生成token错误");
    public static Status ILLEGAL_TIME = new Status("11015",  "非法的当前时间");
    public static Status ACTIVATION_EXPIRED = new Status("12101",  "激活过期或者功能未激活");
    public static Status ILLEGAL_TIME_ACTIVATION = new Status("12102",  "非法的当前时间");
    public static Status ILLEGAL_MACHINE = new Status("12114",  "非法的机器");
    public static Status MODEL_READ_FAILED = new Status("12150",  "读取模型文件失败");
    public static Status MODEL_CONFIG_MISSING = new Status("12154",  "模型中config文件不存在");
    public static Status MODEL_TXT_MISMATCH = new Status("12155",  "模型文件比对txt失败");
    public static Status MODEL_VERSION_MISMATCH = new Status("12156",  "模型文件version不一致");
    public static Status COMPARE_TXT_READ_FAILED = new Status("12157",  "读取比对txt文件失败");
    public static Status MODEL_VERSION_FILE_MISSING = new Status("12158",  "模型中version.txt文件不存在");
    public static Status MODEL_RELOADED = new Status("12159",  "模型重复加载");
    public static Status MODEL_INCORRECT = new Status("12160",  "模型文件不正确");
    public static Status STORAGE_INSUFFICIENT = new Status("12181",  "存储空间不足");
    public static Status ONLINE_NETWORK_ERROR = new Status("12190",  "联网激活网络错误");
    public static Status ONLINE_APP_ID_UNAVAILABLE = new Status("12191",  "联网激活appId状态为不可用");
    public static Status ONLINE_APP_ID_NOT_FOUND = new Status("12192",  "联网激活appId不存在");
    public static Status ONLINE_SIGNATURE_ERROR = new Status("12193",  "联网激活signature错误(appSecret错误)");
    public static Status ONLINE_QUOTA_INSUFFICIENT = new Status("12194",  "联网激活余量不足");
    public static Status ONLINE_OTHER_ERROR = new Status("12198",  "联网激活其他错误");
    public static Status ONLINE_PARAM_ERROR = new Status("12199",  "联网激活参数错误");
    public static Status RECORD_PERMISSION_MISSING = new Status("13000",  "缺少录音权限");
    public static Status NETWORK_PERMISSION_MISSING = new Status("13010",  "缺少网络权限");
    public static Status NO_NETWORK = new Status("13011",  "无网络连接");
    public static Status CONNECTION_TIMEOUT = new Status("23110",  "连接超时");
    public static Status CONNECTION_LOST = new Status("23111",  "连接断开");
    /**
     * Shares code "23110" with CONNECTION_TIMEOUT, so Status.equals and hashCode treat the two as
     * the same status.
     */
    public static Status CONNECTION_TIMEOUT_ALT = new Status("23110",  "连接超时");
    public static Status RESULT_TIMEOUT = new Status("23112",  "返回结果超时");
    /**
     * Codes "23117" and "23118" have no case in the constructor's switch, so in a non-zh language
     * they fall to default and keep the message passed here.
     */
    public static Status RESULT_TIMEOUT_23117 = new Status("23117",  "返回结果超时");
    public static Status RESULT_TIMEOUT_23118 = new Status("23118",  "返回结果超时");
    public static Status PARAM_MISSING = new Status("23121",  "参数缺失");
    public static Status PARAM_ERROR = new Status("23122",  "参数错误");
    public static Status TEXT_CONTENT_ERROR = new Status("23123",  "评测文本内容错误");
    public static Status TEXT_LENGTH_EXCEEDED = new Status("23124",  "评测文本长度超限");
    public static Status AUDIO_FILE_ERROR = new Status("23126",  "读音频文件错误");
    public static Status AUDIO_LENGTH_ZERO = new Status("23201",  "音频长度为0");
    public static Status AUDIO_LENGTH_EXCEEDED = new Status("23202",  "音频长度超限");
    public static Status AUDIO_LENGTH_TOO_SHORT = new Status("23203",  "音频长度过短");
    public static Status AUDIO_VOLUME_LOW = new Status("23204",  "音频音量过低");
    public static Status RESULT_TIMEOUT_23212 = new Status("23212",  "返回结果超时");
    public static Status CALL_ORDER_ERROR = new Status("23213",  "调用顺序错误");
    public static Status PARAM_MISSING_23221 = new Status("23221",  "参数缺失");
    public static Status PARAM_ERROR_23222 = new Status("23222",  "参数错误");
    public static Status TEXT_CONTENT_ERROR_23223 = new Status("23223",  "评测文本内容错误");
    public static Status TEXT_LENGTH_EXCEEDED_23224 = new Status("23224",  "评测文本长度超限");
    public static Status SAVE_PATH_ERROR = new Status("23225",  "保存音频路径错误");
    public static Status AUDIO_FILE_ERROR_23226 = new Status("23226",  "读音频文件错误");
    public static Status ONLINE_PROCESS_TIMEOUT = new Status("23301",  "在线服务处理超时");
    public static Status SCORING_FAILED_23411 = new Status("23411",  "评分失败");
    public static Status SCORING_FAILED_23412 = new Status("23412",  "评分失败");
    /**
     * "12141" is matched by its own case and becomes "Model file error" outside "zh", unlike
     * "12160", which the 12150 group maps to "Resource file does not exist".
     */
    public static Status MODEL_FILE_INCORRECT = new Status("12141",  "模型文件不正确");
    public static Status SCORING_FAILED_23421 = new Status("23421",  "评分失败");
    public static Status INIT_FAILED = new Status("12151",  "初始化失败");
    public static Status SCORING_FAILED_23431 = new Status("23431",  "评分失败");
    public static Status SCORING_FAILED_23432 = new Status("23432",  "评分失败");
    public static Status SCORING_FAILED_23433 = new Status("23433",  "评分失败");
    public static Status INIT_FAILED_12152 = new Status("12152",  "初始化失败");
    /**
     * Same code "23223" as TEXT_CONTENT_ERROR_23223, so the two constants are equal; the same
     * holds for TEXT_LENGTH_DUP and TEXT_LENGTH_EXCEEDED_23224 with "23224".
     */
    public static Status TEXT_CONTENT_ERROR_DUP = new Status("23223",  "评测文本内容错误");
    public static Status SCORING_FAILED_23441 = new Status("23441",  "评分失败");
    public static Status TEXT_LENGTH_DUP = new Status("23224",  "评测文本长度超限");
    public static Status SCORING_FAILED_23442 = new Status("23442",  "评分失败");
    public static Status SCORING_FAILED_23443 = new Status("23443",  "评分失败");
    public static Status SCORING_FAILED_23451 = new Status("23451",  "评分失败");
    public static Status SCORING_FAILED_23452 = new Status("23452",  "评分失败");
    public static Status SCORING_FAILED_23453 = new Status("23453",  "评分失败");
    public static Status SCORING_FAILED_23454 = new Status("23454",  "评分失败");
    public static Status TAIL_SILENCE_EXCEEDED = new Status("23208",  "句尾静音长度超过阈值");
    public static Status HEAD_SILENCE_EXCEEDED = new Status("23209",  "句首静音长度超过阈值");
    public static Status SCORING_FAILED_23461 = new Status("23461",  "评分失败");
    public static Status SCORING_FAILED_23462 = new Status("23462",  "评分失败");
    public static Status SCORING_FAILED_23463 = new Status("23463",  "评分失败");
    public static Status SCORING_FAILED_23464 = new Status("23464",  "评分失败");
    public static Status SCORING_FAILED_23465 = new Status("23465",  "评分失败");
    public static Status OFFLINE_MODEL_NOT_INITIALIZED = new Status("12103",  "离线模型未初始化");


    /**
     * Turns the int code into its decimal string, so leading zeros are lost: create(23201, m)
     * gives code "23201", but create(0, m) gives "0", which is not equal to SUCCESS ("00000").
     */
    public static Status create(int status, String msg) {
        return new Status(Integer.toString(status), msg);
    }

    /**
     * Keeps the code and appends ":" plus the trimmed detail to the current message; a null or
     * whitespace-only detail leaves the message unchanged. Example under "zh": AUDIO_LENGTH_ZERO
     * with detail "  file.wav " gives code "23201" and a message ending in ":file.wav". The
     * combined message is passed to the Status constructor, which applies the language rule again.
     */
    public static Status withDetail(Status status, String detail) {
        return new Status(status.getCode(), status.getMessage() + ((detail == null || detail.trim().isEmpty()) ? "" : (":" + detail.trim())));
    }

    /**
     * Same as calling the Status constructor directly; the code string is used unchanged, so
     * of("00000", m) equals SUCCESS.
     */
    public static Status of(String status, String msg) {
        return new Status(status, msg);
    }

    /**
     * Gives {"code":...,"msg":...} with the message of withDetail(status, detail). The detail is
     * trimmed, and a null or blank detail adds nothing.
     */
    public static String toJson(Status status, String detail) {
        // If put throws JSONException, the stack trace is printed and the object is returned as
        // far as it was filled, possibly as "{}".
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("code", status.getCode());
            // The detail is appended to the message already held by status; no new Status is
            // built, so the constructor's language switch does not run here.
            jsonObject.put("msg", status.getMessage() + ((detail == null || detail.trim().isEmpty()) ? "" : (":" + detail.trim())));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Example output: {"code":"23201","msg":"音频长度为0:x"} when the language is "zh".
        return jsonObject.toString();
    }

    /**
     * Code/message pair whose fields are set only in the constructor and read through the getters.
     */
    public static class Status {
        /**
         * Kept as a String so codes with leading zeros, such as "00000", survive intact.
         */
        private String code;
        private String message;

        public String getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }

        public Status(String status, String msg) {
            // The language is read again for each construction and compared with "zh" via equals,
            // so getLanguage() must not return null here; any other value selects the English
            // table below.
            boolean isZhCN = SpeechEval.EvalParams.getLanguage().equals("zh");
            this.code = status;
            if (isZhCN) {
                this.message = msg;
                return;
            }
            // A switch on a String compares with equals, and a null status throws
            // NullPointerException. Several cases share one message; for example "23121" and
            // "23221" both give "parameter missing".
            switch (status) {
                case "00000":
                    this.message = "success";
                    break;
                case "11010":
                    this.message = "Token retrieval timeout";
                    break;
                case "11011":
                    this.message = "Signature error";
                    break;
                case "11012":
                    this.message = "AppId not available";
                    break;
                case "11013":
                    this.message = "AppId does not exist";
                    break;
                case "11014":
                    this.message = "Token generation error";
                    break;
                case "11015":
                case "12102":
                    this.message = "Illegal current time";
                    break;
                case "12101":
                    this.message = "Activation expired or feature not activated";
                    break;
                case "12103":
                    this.message = "Offline model is not initialized";
                    break;
                case "12141":
                    this.message = "Model file error";
                    break;
                // No constant in this class uses "23011"; that case is reached only through create
                // or of.
                case "23011":
                case "23110":
                    this.message = "Connection timeout";
                    break;
                case "23112":
                case "23212":
                    this.message = "Return result timeout";
                    break;
                case "23213":
                    this.message = "Call order error";
                    break;
                case "23121":
                case "23221":
                    this.message = "parameter missing";
                    break;
                case "23122":
                case "23222":
                    this.message = "parameter error";
                    break;
                case "23123":
                case "23223":
                    this.message = "Evaluation text content error";
                    break;
                case "23124":
                case "23224":
                    this.message = "Evaluation text length exceeds limit";
                    break;
                case "23126":
                case "23226":
                    this.message = "Reading audio file error";
                    break;
                case "13000":
                    this.message = "Missing recording permission";
                    break;
                case "13010":
                    this.message = "Missing network permission";
                    break;
                case "13011":
                    this.message = "No network connection";
                    break;
                case "11111":
                    this.message = "timeout";
                    break;
                case "12114":
                    this.message = "Illegal machine";
                    break;
                // Every model-file code in this group collapses to one English message, so callers
                // that need to tell them apart must look at the code.
                case "12150":
                case "12154":
                case "12155":
                case "12156":
                case "12157":
                case "12158":
                case "12159":
                case "12160":
                    this.message = "Resource file does not exist";
                    break;
                case "12151":
                case "12152":
                    this.message = "Initialization failed";
                    break;
                case "12181":
                    this.message = "Insufficient memory";
                    break;
                case "12190":
                    this.message = "Network error during online activation";
                    break;
                case "12191":
                    this.message = "AppId not available during online activation";
                    break;
                case "12192":
                    this.message = "AppId does not exist during online activation";
                    break;
                case "12193":
                    this.message = "Signature error during online activation";
                    break;
                case "12194":
                    this.message = "Insufficient quota during online activation";
                    break;
                case "12198":
                    this.message = "Other errors during online activation";
                    break;
                case "12199":
                    this.message = "Parameter error during online activation";
                    break;
                case "23111":
                    this.message = "Connection lost";
                    break;
                case "23201":
                    this.message = "Audio length is 0";
                    break;
                case "23202":
                    this.message = "Audio length exceeds limit";
                    break;
                case "23203":
                    this.message = "Audio length too short";
                    break;
                case "23204":
                    this.message = "Audio volume too low";
                    break;
                case "23208":
                    this.message = "Sentence end silence exceeds threshold";
                    break;
                case "23209":
                    this.message = "Sentence start silence exceeds threshold";
                    break;
                case "23225":
                    this.message = "Incorrect audio save path";
                    break;
                case "23301":
                    this.message = "Online service processing times out";
                    break;
                // All 234xx scoring codes share one English message; only the code distinguishes
                // them.
                case "23411":
                case "23412":
                case "23421":
                case "23431":
                case "23432":
                case "23433":
                case "23441":
                case "23442":
                case "23443":
                case "23451":
                case "23452":
                case "23453":
                case "23454":
                case "23461":
                case "23462":
                case "23463":
                case "23464":
                case "23465":
                    this.message = "Scoring failure";
                    break;
                // Codes without a case, such as "23117", "23118" or any unlisted code made by
                // create or of, keep msg unchanged even outside "zh".
                default:
                    this.message = msg;
                    break;
            }
        }

        /**
         * Equality rests on code alone and ignores message, so the zh and English Status for
         * "23201" are equal; the getClass() check stops a subclass instance from matching a
         * Status.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Status status = (Status) o;
            return Objects.equals(code, status.code);
        }

        /**
         * Hashes code only, in step with equals, so Status works as a HashMap or HashSet key by
         * code.
         */
        @Override
        public int hashCode() {
            return Objects.hash(code);
        }

        /**
         * Example: AUDIO_VOLUME_LOW outside "zh" prints {code='23204', msg='Audio volume too
         * low'}; the quoting is not JSON, unlike toJson.
         */
        @Override
        public String toString() {
            return "{" +
                    "code='" + code + '\'' +
                    ", msg='" + message + '\'' +
                    '}';
        }
    }
}
