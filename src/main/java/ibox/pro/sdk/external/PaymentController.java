/*
 * Runs card and cash payments, reversals and recurring schedules through one shared controller,
 * and reports each outcome to a single listener. Public calls store a payment or cancel context
 * and then either start a PaymentWorker thread at once (cash, schedules, reversals) or arm the
 * card reader; the ReaderHelper callbacks start or wake workers when a card is swiped, inserted or
 * tapped. Workers build server requests through the nested APIClient, which packs named methods
 * and device data into one multipart POST, signs it with the session credentials and looks up the
 * processing host on first use. Worker and reader threads hand card data and EMV results to each
 * other by waiting and notifying on shared lock objects, and outcomes reach the listener as
 * PaymentHandler messages. The state shared by all of this is the session data, the current
 * worker, the payment and cancel contexts and the in-progress flag, so credentials and a reader
 * type must be set before a card payment starts.
 */
package ibox.pro.sdk.external;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.Layout;

import ibox.pro.sdk.external.entities.APIGetHistoryResult;
import ibox.pro.sdk.external.entities.APIResult;
import ibox.pro.sdk.external.entities.AbstractEntity;
import ibox.pro.sdk.external.entities.ScheduleItem;
import ibox.pro.sdk.external.entities.TransactionItem;

import java.io.Serializable;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import ru.ibox.hardware.reader.IReaderHandler;
import ru.ibox.hardware.reader.ReaderListener;
import ru.ibox.hardware.reader.bbpos.AbstractBbposReader;
import ru.ibox.hardware.reader.bbpos.WisePad2PlusReaderHandler;
import ru.ibox.hardware.reader.bbpos.WisePad2ReaderHandler;
import ru.ibox.hardware.reader.bbpos.WisePadReaderHandler;
import ru.ibox.hardware.reader.bbpos.WisePosReaderHandler;
import ru.ibox.hardware.reader.qpos.QPOSHandler;
import ru.ibox.hardware.reader.qpos.QPOSMiniHandler;

/**
 * A service class which responsible for the entire process of payment.
 *
 * Предоставляет API для работы с платежами: 
 * отмена/возврат транзакции, оплата
 * единовременным платежом в один шаг,
 * оплата произвольной суммы созданием многошагового платежа.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class PaymentController {

    // Error code that handleReverseResult treats specially: instead of reporting it, the listener
    // is asked whether to retry the reversal as a RETURN.
    private static final int CANCELLATION_TIMEOUT_ERROR = 5021;
    private static final boolean PARAM_SUPRESS_EMV_ERROR           = false;
    private static final int READER_RESPONSE_TIMEOUT    =   30000;
    // Milliseconds a chip or NFC worker sleeps after a failed attempt, with the EJECT_CARD event
    // already sent, before it asks the reader for a card again.
    private static final int EMV_RETRY_TIMEOUT          =   5000;
    // Once mEmvRetriesCount reaches this value, a swipe submission sends AllowSwipeOverChip. For
    // example, after three failed chip attempts the count is 3, and the next swipe passes the test
    // 3 >= 3.
    private static final int MAX_EMV_RETRIES            =   3;

    // Device address value that asks the P16 and P17 handlers for USB mode. It is compared
    // ignoring case, and for readers without USB support ReaderHelper replaces it with an empty
    // address.
    public static final String USB_MODE_KEY		      =    "usb_mode";

    // Sent as BuildNumber in the device data of every request.
    public static final String VERSIONCODE = "1.5.4.0";

    // Created lazily by getInstance; every public call works on this one object.
    private static PaymentController       instance					= null;

    /**
     * Turns debug output of the class on or off. On by default.
     */
    public static boolean   DEBUG=true;

    // Context for requests made by workers. It is set by startPayment and reversePayment and also
    // used by workers that reader callbacks start later.
    private Context mAppContext;
    // Address actually handed to the reader handler, after the USB-mode rewrite in
    // ReaderHelper.setReaderHandler. onSaveInstanceState saves it.
    private String mBtReaderAddress;
    // The worker that currently owns the payment. PaymentWorker.start interrupts the previous one
    // before it stores itself here, and interrupt() clears it. Reader callbacks forward swipes and
    // EMV results to it.
    private PaymentWorker mPaymentWorker;
    // Context of a sale or schedule. startPayment sets it and clears mCancelPaymentContext, so
    // isPaymentRegular and isPaymentReverse see one mode at a time.
    private PaymentContext mPaymentContext;
    // Context of a reversal. reversePayment sets it and clears mPaymentContext; when non-null,
    // isPaymentReverse reports reversal mode.
    private CancelPaymentContext mCancelPaymentContext;
    // Credentials and the resolved processing URL, shared by every API call. setCredentials clears
    // the URL so the next request looks it up again.
    private final SessionData mSessionData = new SessionData();
    // Picks finishSingleStep or finishEMV after a chip or NFC read. It is also sent to the server
    // as SingleStepAuthMode.
    private boolean mSingleStepEMV;
    // Counts failed chip or NFC attempts for the current payment. Worker threads increment it;
    // startPayment and handlePaymentFinish reset it to 0.
    private volatile int mEmvRetriesCount;
    // True while a worker is in run. Reader callbacks check it to drop swipes and init events
    // during a payment, so workers that must wait for a swipe clear it first.
    private volatile boolean mIsPaymentInProgress;
    // Built here by a field initializer, before the CONFIG field below in source order; see the
    // note on CONFIG for why the constructor still sees its text.
    private ReaderHelper mReaderHelper = new ReaderHelper();
    // Android Handler that moves worker and reader events onto the thread whose looper it was
    // created with.
    private PaymentHandler mPaymentHandler;
    // Reader configuration passed to setReaderType. The public overload passes null, which makes
    // ReaderHelper consult its built-in device table. It is saved and restored with the instance
    // state.
    private String 							    mReaderConfig;
    // A final field set from a concatenation of literals only, so it is a compile-time constant
    // and its uses are inlined. The ReaderHelper built by the earlier mReaderHelper initializer
    // therefore already sees the full text; a non-constant part would leave it null at that
    // moment. The init strings are opaque and are passed on verbatim.
    private final String                        CONFIG =
            "{\n" +
                    "    \"alps\": {\n" +
                    "        \"AlphaGT\": {\n" +
                    "            \"InitString\": \"e6249b47d9e6611d57b84fcb5ba43669430448f8485766ffd44d7e26a69dd67190a3b" +
                    "5447c99470a91be1578a134f221820f5dfcac06e6b562d21e54634216e38d9e41910c1f79f3856fc862e878303056c" +
                    "0fe9931cde31b1059690bf53bd097\"\n" +
                    "        },\n" +
                    "        \"Quest408\": {\n" +
                    "            \"InitString\": \"8c878ba88f190727c12405bcfb2e1df66d93337dd842338d79c7247070a920da1c" +
                    "f29be193b1c17a4fa75b595ee5aa0a96cd41e147816f41b9ccc70ee9346a895f044ba90d0f37e8663f16399ddfd50" +
                    "2de608e168df81da883a4eadf3152f9cf3db2157c6a5686931ec473c9bd80d768\"\n" +
                    "        },\n" +
                    "        \"SUPRAM72KG\": {\n" +
                    "            \"InitString\": \"d5935c675e3036fb8f679f9acbbe3ffd6a8e40aeae599ebddb22024dd8f6cf9bab" +
                    "edf9f87542c35319cd6eb46851f480bce7e5384ef3cdc2b8f8fdbafdabbf1d035d6036c334e9275ab486a3f665af5b" +
                    "2df918e78cbc48be74f8f3ecf9dfc3ea\"\n" +
                    "        }\n" +
                    "    },\n" +
                    "    \"asus\": {\n" +
                    "        \"ASUS_Z008\": {\n" +
                    "            \"InitString\": \"2ce386a52a9c6a06a50841bc676f6287149f8fad45998135ddb33edbd742611386f" +
                    "f2f9e94ee26f9ef1998048d0748490dd84e2a5208341af4182d93393a3dd44b43cb5531219ac2a42a967c193977914e" +
                    "8a1a9ac64fd866c21aff6615de4ea2\"\n" +
                    "        },\n" +
                    "        \"ASUS_Z008D\": {\n" +
                    "            \"InitString\": \"7952cb4492cffeb690b79955d5514c370efbde1ca05dd8db7bdf0092a98f6aa115" +
                    "8908290c0dddcc0d45e5b7d542f8baa422a41d5ffbe668a065692bf23256383d03c322b59d951244a4066d17e257f3" +
                    "362a5a92ea66c0157e6899e43dd65bd6\"\n" +
                    "        },\n" +
                    "        \"ASUS_Z00UD\": {\n" +
                    "            \"InitString\": \"d28c78b65020623cdb8ec5242958508ea2cbd14935d539683ee7209d14be056df9" +
                    "b400bdd6c71dc9377680fa4da4645bfa522a733a66f5ed25e5da4506287f76357fac93e85ef158b1215fb6733c5d257" +
                    "794ca03889b38e14b57f90df3c5c2e68e6849eee3146e6f8db2432391267b2d8e5912b80fcf2e9d\"\n" +
                    "        }\n" +
                    "    },\n" +
                    "    \"Beeline\": {\n" +
                    "        \"BeelineSmart5\": {\n" +
                    "            \"InitString\": \"eb583feb795aedcdffc71abec1752309f234b8334e37e9f541be2f87ba9bff6e" +
                    "855eeb4a6c8020b68467a1c6431d2c1eb91f982a4ec6a1879e92e86b520620e1a87634a2b7ead358aa8b079fe6e20a" +
                    "c02f647c9a5c2033d54379d8f245a0bf1448a49b633430d010\"\n" +
                    "        }\n" +
                    "    },\n" +
                    "    \"Explay\": {\n" +
                    "        \"RioPlay\": {\n" +
                    "            \"InitString\": \"6bd96a724a2114b74f9f8da97980fd0b1b12af4101be9a75ac3b30b316d8f07775" +
                    "cf6e6e9d822229e31cd9c25d14e7a80168f4d22eee06e6315be88848c2ea21938564b3add0757998130b6e2c15d14cb" +
                    "ec9ac7fc33786e80d53d6426c064dfd\"\n" +
                    "        },\n" +
                    "        \"Onyx\": {\n" +
                    "            \"InitString\": \"4338202a9f5559dc877e821866c802d68b98bb4836e5dc3bcef4a19faca27e20aa" +
                    "12d8a2fd4c3b6bf1f175490b4aa21909e52cc12093312cedb562d8e46736d666e4465f1289bc4066fb43712add904d" +
                    "a39d4306849fa95d4a9c184b8b9eee8c632c74621eec18f7fa6d7d4d94f27ffc\"\n" +
                    "        }\n" +
                    "    },\n" +
                    "    \"Fly\": {\n" +
                    "        \"FlyIQ245Plus\": {\n" +
                    "            \"InitString\": \"d82951999dd12b6e1a731157423cfe259ebc705740be56d823e4edbd737aecfab4" +
                    "a927c03151f3de5063ec3693d4bb59f9b35d52768212f9b079ce7e41add77b3c44ea71b2b4a76a18945fca25c1f99f1" +
                    "1ae71a6fa5f7663e5766fd24e8a4d59aea594cb2cfcaa2d\"\n" +
                    "        }\n" +
                    "    },\n" +
                    "    \"FortuneShip\": {\n" +
                    "        \"MTC_SMART_Start_2\": {\n" +
                    "            \"InitString\": \"4fbec9df9c61a8aca1abc0736454accf2083a661943393aba1666306c493d4732b" +
                    "a5dfdf2fc58ff23d17d372287f1a56457c5cec72060204bd0ee157e7dfd9941f7822c89440619a24d5c9ef482a3a7db" +
                    "1a74a452b54e4acde7b8d0887d700e21e16e1b062142e5275c0403156bd3ad4\"\n" +
                    "        }\n" +
                    "    },\n" +
                    "    \"highscreen\": {\n" +
                    "        \"ZeraF\": {\n" +
                    "            \"InitString\": \"fa0097b244494c9f833ddc1f34b30bff0fc87688c72ed66d776ff34c4971b6415" +
                    "876e36555a6e182e4ddf21d9cf3b7abeb77992f5f99a58af74c6838963e8c66bdd48f7883cd88d4976bde3e3b81440" +
                    "f6eb965d35e3b0c38341525ae450490e7dc0a6a09000e2fb71f85d78ebd379c857304dc8d27da7cc9\"\n" +
                    "        }\n" +
                    "    },\n" +
                    "    \"HTC\": {\n" +
                    "        \"HTCOnemini2\": {\n" +
                    "            \"InitString\": \"f865452fa43a436e07a2a72edb586c2c46deced3bd0a97d9465789ec12d4d4b9ff" +
                    "451bef8aa3b78f8710600e24785e88a5a688201c3bc4209e5f0366eac3ae96f88dabb0ccaa8f91cc837bb03e1746c4" +
                    "cfe19c8c10a63a6916bbb4c8f297f3c941d07464b60e8ef7\"\n" +
                    "        },\n" +
                    "        \"HTCDesire610\": {\n" +
                    "            \"InitString\": \"d014a3d5468a127e22b67f956fcdc09b9e30cf9b2c14e330e2b45014cf4b058a0b" +
                    "d049674e6ec4b4b463791196c6b7628c13709d252fb622bef0f153ef5fbee76b09cdbc9086d3df73f3c75afa07d47cc" +
                    "d8cab59d72490e1b905dbe78098f45b7dc4be7b09300b95\"\n" +
                    "        },\n" +
                    "        \"HTCDesireSV\": {\n" +
                    "            \"InitString\": \"3245cd240d0815353e528d5eaed65bacfd33a456f83d1d7868f9cd84a6f7c07322" +
                    "c34e25cd2fe0271693e415aea519d830614eb4568b6e07ab1922666ec64939011a0f060d8305e40f7c6303598adbb65" +
                    "dc6196e0610932efece823fbbfaa8b3a49c35f16426ec0702374d76de24093f14d71d29a0c46f5f\"\n" +
                    "        },\n" +
                    "        \"HTCDesire626\": {\n" +
                    "            \"InitString\": \"038976dc3a6067895878a40b21b68a14fe5eb3784ab0800b8887443a0a057bab8" +
                    "f9f3236513270f33222f3877135491932563680372ffcd57b4ea7419196816e6e23f52b966ce1454fe5cf9d48e9329" +
                    "2a05adef83ceed07a4bdae301398a619f\"\n" +
                    "        }\n" +
                    "    },\n" +
                    "    \"HUAWEI\": {\n" +
                    "        \"HUAWEIU8666E\": {\n" +
                    "            \"InitString\": \"9c9e351eee1b0e3afa3a150723fd1a6d2337d5d91e3ecbd98170400fd41157fe3" +
                    "d55410b77da05cbda3659aece9ef347add79614bdfe16c5c06b404a8ccf5c5d0ad90a3d6aff72c51bfa5a7f9091052" +
                    "ec25b5691b3ffbfb88b6e9fd8899e83c50586769e2f409321\"\n" +
                    "        },\n" +
                    "        \"MTC950\": {\n" +
                    "            \"InitString\": \"8ed7dba148e9832fed228c6645f485bb6bec111ce01f8eaee1f1b610fed80c24e7" +
                    "2cf526d0a73f0e8ce85073f391664ffa378dcb75af77a756ecc60df06b37711a463cb6ceb4490e88df948d70af993dc" +
                    "aa7671407424f868742fbaac286e22a\"\n" +
                    "        },\n" +
                    "        \"HUAWEIY520-U22\": {\n" +
                    "            \"InitString\": \"7518ae4ef3544e4f3fbd554ab28267d2cb5815842c2e5372ecb23cc367dce47db" +
                    "ce943fb482db026fbe6f1213d42a4009d8590ec2adec12db2b4b0de3e41466ad8319f5a1a473982858c6b820e32d34e" +
                    "29c742632fcfa400c24f413f3b80a8a0b90bfd5fd045a54b06315dc5a129a731bf2c2117896f166a38d1ef747c393c0e\"\n" +
                    "        },\n" +
                    "        \"Che2-L11\": {\n" +
                    "            \"InitString\": \"a482c872491087ca8e7b89c5f4884f4dd285966e3f348d25e6e2b409d455e075db" +
                    "65561eceaaaa528c6636014817ad5ceee2bc3d46304e5dba116205f93d013b65d0ee96a18ab18a9b9908b68d1c965e1" +
                    "1f73024630d03c7a8fd7d89f13b3cc8\"\n" +
                    "        }\n" +
                    "    },\n" +
                    "    \"JingaBasconeo\": {\n" +
                    "        \"JingaBasconeo\": {\n" +
                    "            \"InitString\": \"10421352cc9fca68bd26962241e79ded66981662d0283b1fa2e808ab089b824014" +
                    "aa72ecbd80559c555f1465a0d8c2899c5871ecb2a869f5e81518a3321b0f3be8ea4fe56f2363d34b2f695fe1adc887" +
                    "19aa0552230358abe47b76ea39018bcc15be38dae2082230af6cfed58d583d57a8429bbb13905fc4cdc9cee2578ce8c3\"\n" +
                    "        }\n" +
                    "    },\n" +
                    "    \"K63\": {\n" +
                    "        \"Quest410\": {\n" +
                    "            \"InitString\": \"a31d36750b7ee9abb525ae43e3f89be05d719f5c6ed01d7cb520434c4afd2884d" +
                    "8c413e47c42d4efdcdfcc095b02407c4c120004148e6fb8abe1a5694bf25871010e595594453205437c6f6c795d9eb" +
                    "c938293c207eaad56ad2a1ba126435f3f834c003d90cab50b4d6751efc6f7952b\"\n" +
                    "        },\n" +
                    "        \"Quest409\": {\n" +
                    "            \"InitString\": \"e716a420020f48f9202efec9415902c8bdb8c913f2454bd60f5324fce9a9dd0497" +
                    "d23844951aba011a666b6d7184b7ab9765e0b1fc83626cddeda63d0553e7829a2d016a51439b21f40b37577c3898da0" +
                    "dcdbc2a321054d67887f71f7f6bdeafe851fbcbdb414c71529b5e79a2664344\"\n" +
                    "        }\n" +
                    "    },\n" +
                    "    \"LENOVO\": {\n" +
                    "        \"LenovoA516\": {\n" +
                    "            \"InitString\": \"9b7494f108b534622fc8e1936d0835e2b31c9bf9a6cf263f6a2bdf5a6dd723d4d" +
                    "5ff7276854be8d27834fb359896fc469f4b2d9127ba0b813b5cefdc2b341fc09224f88ff0461eb0e41ec41f7802e6b" +
                    "b7a76bc128f51fcfedb2ee2541e001dbf2881cf2bd061c926d381942e6448bd5ced60df58febab1bd\"\n" +
                    "        },\n" +
                    "        \"LenovoS90-A\": {\n" +
                    "            \"InitString\": \"296c2fd0646838b211b852bd6a7846d24dffb74c9fb3c0bed1fc4b085c3cd34ef" +
                    "760cf940492642d7eecfa67075f2516dd69534216062ba937ce21d804b867230982e4b8e2e54ff229ecf1cc7c0d3496" +
                    "08c523cbee46d4d0b41c31830cb2b9601570efb33a6c8f5c\"\n" +
                    "        },\n" +
                    "        \"LenovoA2010-a\": {\n" +
                    "            \"InitString\": \"6fc397f8a9c04da15b6139a64030b9721a59171445975d68f2feb54ab9dfbb769e" +
                    "54470d09dcf61da1105429aabf13b08d9b36f8aaaac20d2df86ab9fe303bbfd6b79ffde79c07e542029d73d7a08730" +
                    "2971df41a4750c1c6eae62008b87284121b244c221b233d0\"\n" +
                    "        },\n" +
                    "        \"IdeaTabA2107A-H\": {\n" +
                    "            \"InitString\": \"2b39f1d38a6cb71e4fd6ad58556677af6afded70a0edefbf819f8757ae8ed040f9" +
                    "ff54cd2574bbe621e13036e26a653aaca47c2ff4e0a7fd24a5fae99565cf175e58fe086d2039d2afdd06a40f5b76f8" +
                    "3dcb65b46bf57a1745e5f19dca271b8e28816d2e8dc382e4\"\n" +
                    "        },\n" +
                    "        \"LenovoS860\": {\n" +
                    "            \"InitString\": \"86a8edb8b5c59510909c597dd9ff29a47aa7ecd75c716598282fb52403420c35ff" +
                    "9b05c4b98c1b79ad560851d53204f954644e4bb9ef424b3f3af2ba717c457e15755994b817051c7a2edaaf5ecd3364" +
                    "27431def1b0b5d239f7dc7acabd3f56271a2bf14342637d96bdec618411709ca872cf5a2b8921839\"\n" +
                    "        }\n" +
                    "    },\n" +
                    "    \"Lenovo\": {\n" +
                    "        \"LenovoA606\": {\n" +
                    "            \"InitString\": \"6ff9ec6ae7ae7d16a05b761afc267f278283d41db7be6001b78ea144905ec19" +
                    "3b63a5d169506f0ebdae212d203d9d53e01180ae3543ff5d92ca9e351d2fb56226657b5ac0380060d16d1d92d1fee0" +
                    "a1b4e602fadab04ccac70ac6d094a25dd94bb3c0e74974b731e\"\n" +
                    "        },\n" +
                    "        \"LenovoA916\": {\n" +
                    "            \"InitString\": \"ae8ba8e13afb845b45b5a76f8c9c6584690bf13d9584789ab156481c7e0f05331b" +
                    "c06d300cf47c2126ff35ad95525fecff981203e8191fb737e3d365a1cef59551a38d9ae9fc13ff1407ea7cae273a45b" +
                    "f4852a73e5d23fc022bef822758bf845efe59cefcac5d8e3dc8f178ab785e163f2ca33f81b323fa\"\n" +
                    "        }\n" +
                    "    },\n" +
                    "    \"LGE\": {\n" +
                    "        \"LG-E445\": {\n" +
                    "            \"InitString\": \"1a40b829d641804837e3eeb625ff5a1e1a2c411e4a010773558f4190e20d3b5caa" +
                    "5c51a0f304b38a1a33d673da97d43504057c0ecaf96a2c358306fef5dac9f61e18783bcfa6d61b1d294540c6cdd9b2a" +
                    "d341fd7c32b7835bb5cfb2a3a573ff6221bd589e08265e27e56a6e68dbbe138\"\n" +
                    "        },\n" +
                    "        \"LG-X145\": {\n" +
                    "            \"InitString\": \"f91b641888f2e1cdf9faaa2e3a092ba7bba256b0f5a73756dd83784157f63536b3" +
                    "12cf6f4ac1406a3825307561791bac1ef02b479b02fbc91be03eb681b5494c600c5811a0133e16fdc3df0aa442dc71" +
                    "c1a52af1dfc81c96dfa592516bbfb560\"\n" +
                    "        },\n" +
                    "        \"LG-D858HK\": {\n" +
                    "            \"InitString\": \"b702525f4be582a10d0a9135618bc752c431388c7dad60591afcab79a336f29d16" +
                    "178d7a82fbf15b930caf9365f1801051cb88afd38c1a7adb186a2b2413ec0a4ca9cbe03dcc1b7411798d3ca53c911dd" +
                    "a75865a71ecfc15d78fcfd54b888158\"\n" +
                    "        },\n" +
                    "        \"LG-E455\": {\n" +
                    "            \"InitString\": \"8a586a731b90d2449b745b660188ab64fca7ab709367288d8509d835ef3962a0de" +
                    "5b72f9387ab91241bc6615b10eb0a2676b410265b73e0fac7f55fa96836d06a087439d0d044fb10935c2b1c320a86c" +
                    "b8a0453612a23da58cc54cf5f6bd25ca\"\n" +
                    "        }\n" +
                    "    },\n" +
                    "    \"Micromax\": {\n" +
                    "        \"MicromaxQ415\": {\n" +
                    "            \"InitString\": \"c1357be3cd9e3a150e0a374c3746a2ed10fcd01e6af465695119c7cda1f55dece6" +
                    "758b15d68b5ab65017fcbad1efc541cb1fe491f1a0ae73706652799602c617c990660ff87433101e69380db6ffe1b1a" +
                    "3c81cb4e79d14e38b5e867b816bc04266df89ab1c3f2418d98e7e7f8e554b54f4b08b3e141f227a4f3bbee5469b0996\"\n" +
                    "        },\n" +
                    "        \"MicromaxD320\": {\n" +
                    "            \"InitString\": \"cf1ae4ffacdf41208286d643d4ce6527457ef04b888992469d777d35747ac3c7c8" +
                    "88e492af914eee45b08e79b4408acace6d0d55708a94c097303eeb218f4b87e14eac3d32374861ace83a4751a56aa9" +
                    "9abf34bc1c26b20446df29829b37b934a9c79e8be9ee116c0c5b467c831f2a38cebc0b05823e217fa9fae06347ec4058\"\n" +
                    "        },\n" +
                    "        \"MicromaxD303\": {\n" +
                    "            \"InitString\": \"7e129821f6804ef3607bafc78d1507026cf77268ef073011c5b413119ebb06c3a5" +
                    "fca070494f58d0b6f007a7fcc7b2e9bb2379ccff833f6ca3309892333faff11986c0eb088c44af072b94b619639dc5" +
                    "61fffb5b1afab5e61885e1206fd0f5bd0078d9be239b5a00ef04ade95e16c7649be918d987532e628339f5ec07ebb40c\"\n" +
                    "        }\n" +
                    "    },\n" +
                    "    \"MTC\": {\n" +
                    "        \"MTCSMARTSprint4G\": {\n" +
                    "            \"InitString\": \"411a14084b27d5c367ebd7d377968b3fa63a01d049a9044c496fafd58a23aa8b35" +
                    "4bb672d917707954a08dd268522c3c88d9caad8656cfaf81fccac85432f94e121edc07ede5854b0179a47350f90eae" +
                    "1bd6f235ee605cff2ee1bf8e3925a100e3a48c9b5fb7396b9efc3f1c0afe06870da7d2aa72a041b3\"\n" +
                    "        }\n" +
                    "    },\n" +
                    "    \"Philips\": {\n" +
                    "        \"Philips-W7555\": {\n" +
                    "            \"InitString\": \"e894b59059d90ef18ad72c6bc04f9197743584696ac70fe1fb32b498667a729ba69" +
                    "90f7cad649f8e825e864b51ee59cb9f01bab12845f30dea698a0d42384f6c4dfbe31d8cf52256b3700a32cf52843" +
                    "9f5a5c9ce0e482388b603ba306cd4bfe903541caa1132640a\"\n" +
                    "        }\n" +
                    "    },\n" +
                    "    \"prestigio\": {\n" +
                    "        \"PMP7100D3G_QUAD\": {\n" +
                    "            \"InitString\": \"b2334ecab182cd8b44d27f458bfbd5a4fe775aad861da6ece8a4cf002952973266" +
                    "2d735139532250b769bace63d7db4549d669d4ac0cf35281d86a2944212787f981afa2e6511ba2ff63de2896dee0271" +
                    "e43fcb6b17a81847480b7965dd270998bdaaba5a3ba32d8\"\n" +
                    "        }\n" +
                    "    },\n" +
                    "    \"samsung\": {\n" +
                    "        \"SM-T555\": {\n" +
                    "            \"InitString\": \"87c934d01fccdddcd7a14642e0ae27e52c367a6c377528a4523c67c981ffa66e40" +
                    "1032f201fd7ab6458aab63a0fa3810eb59e0df42fd06ab9fa7f2a5a293d9dd7139b74975b2317002b3e3ba33779ddec" +
                    "593fc987a4d60b77a7b81cff306b931\"\n" +
                    "        },\n" +
                    "        \"SM-G318H\": {\n" +
                    "            \"InitString\": \"424239d5fc3e854dabde0c4c4d54011f065fd9ea8ed6f8327daa28e40f8ffcc214" +
                    "7f0eacf87392203f15ee05d80fe4421b3b85d9fa2647208794cda89c150a6a3202feb5298c84f9e9948f6b674683606c" +
                    "56c99ae5d34980d54378d732bd83c9c95780e303842a4ee0c40c334cc148284157e677e6cf6e7d\"\n" +
                    "        },\n" +
                    "        \"SM-G531F\": {\n" +
                    "            \"InitString\": \"23d2a8fd991deb936c1f238fb79f7dce0f61f8195abd642aa3efdc383b1580a739" +
                    "8ad91ba8412f212257be8138ee50f3c49ae93c46e43833533facd70a419217e8b7e92f864682dcf506d77af9ae4f6d" +
                    "b3c37efc0ab7bfb37ac62b3b6f6c49f2\"\n" +
                    "        },\n" +
                    "        \"GT-I9500\": {\n" +
                    "            \"InitString\": \"45db20194fbe2e30a1413f560ec21179bfc961da7a37a27f8e1ee395dfe7fad577" +
                    "072e2fa33a7d31e1e6efa6f8afc503b75f4966ba2f324b94495ad1e6aa1b5418652e33de776d5548423ee15625e7e24" +
                    "75e2cf7a1af7964cb9fac1f063dbc61\"\n" +
                    "        },\n" +
                    "        \"GT-S6802\": {\n" +
                    "            \"InitString\": \"c3cd3e8164f407094d18926c59b996fce76eed5df4396eded5f37573e085e9874" +
                    "9369e58905de54091fe2c6081eb0c05e0be31f6f087b1c00deee8c368b37ee25ebb2ca9c3a2b64a3b143d654bdb2ca" +
                    "c4a1c483d400c7011c997e2d31c4188d7\"\n" +
                    "        },\n" +
                    "        \"GT-S5310\": {\n" +
                    "            \"InitString\": \"86c59b2dde663b72f066e18e6a95612202c372bd942a4d854decff284aa13af1d" +
                    "4a145bf9544abf6742afe6ffff15647d0bb67692b50e615bd19eee5b733cb35ddeb45ae7750754c171078f3047b62" +
                    "6a7998118e62f28d524447032a22b1964a67d686c2b7bd4e34\"\n" +
                    "        },\n" +
                    "        \"SM-G530H\": {\n" +
                    "            \"InitString\": \"41e236306e150440d6e74f715bbcc5924a180863026d650a0a82566d28120542d" +
                    "ff7b743b3ee74b513e6583cbd68fe5c64f79c7d198c68a4ff0b0a4a017e5e1aa21f1fdb2a96396ed9666fd5e75579b" +
                    "a6bba2dbdde70820ae4513120b875aa6ad539618b3530e07d42a00bf1e53e0c9c27ed51fe892134b7\"\n" +
                    "        }\n" +
                    "    },\n" +
                    "    \"Sony\": {\n" +
                    "        \"C1505\": {\n" +
                    "            \"InitString\": \"099a85516090c9d0f11fd09f7f354068168cc0dea471cbd1710b654159ba331b28" +
                    "cc429ed657510d4a20905df8ca5f4b28382b78618fc739cae8d50267408862392a8537cea8324835f941c9b31dc40a" +
                    "ef3dea804a02496248a1b11afaea9a68\"\n" +
                    "        },\n" +
                    "        \"D2502\": {\n" +
                    "            \"InitString\": \"1f76c2b7d434d9c4e8ba7438ab765ff0b1b580a3301aca5142458527efcc0f971b" +
                    "f9c57dd3e237d8e2977f1556bc785ec3f9f4b4e6d67b08761703bfb7723e985bab61d254e049d1b727241d93e27c2d" +
                    "8d833a11972ea950c23eb245cad70cb7\"\n" +
                    "        }\n" +
                    "    },\n" +
                    "    \"TCL\": {\n" +
                    "        \"4045D\": {\n" +
                    "            \"InitString\": \"cd516d2ae04d6d14b710f5bb6085a6ba17bdd2a51edf91eee698d5463e20a6861" +
                    "ada4c8e91aecddd08f50773d89576426d2e84fd8f22e4ce98ce7fbd6bccd00c7b3710005d3df4f4b9ad1fb42814708" +
                    "902595333925a8e03e7e9a77f99811639\"\n" +
                    "        },\n" +
                    "        \"5042D\": {\n" +
                    "            \"InitString\": \"ff1c9d292eaa0a852a88d2ef5053a5c941c1ca683e5824bdd6d7bb94cd38486d3" +
                    "597af51c3647f7d2a0fd9a75071cd8c83a69fd15f55694ea9ddcef47afb8d53f55b4e4716ece4761d4fe68d2f7c3e3" +
                    "88ca81027fe704927f0ed7a2d57d54d07\"\n" +
                    "        },\n" +
                    "        \"4013D\": {\n" +
                    "            \"InitString\": \"a5bfbb0923731f5f127072ca48e88f7076e9a4b565ca7221ac7154ad3f89b127f2" +
                    "74f0117d13c51dab84137a20ded91abe11f24f9e0af7f277bfaea0d909a729740676ead2ca999be79f98f02c80cd2e9" +
                    "bfc55b7da8ccba163e07578f78cd0c5d2f6eef5b83c94a49116145ba6511285\"\n" +
                    "        },\n" +
                    "        \"5015D\": {\n" +
                    "            \"InitString\": \"e3a08ec34aa2d322b219f02a160703cf87931d34f52167c14ff66faa80126c2d58" +
                    "deeaf6ff05d16d2e900274118f5fb1709e00ca46f8fa0b7e74ce70fdfaf1dc8d10263e980adceee0eee5520cc8c158" +
                    "7b6b81d8268af952d08ac82b7c3d614d4acce1e10e07cb351ec729b53f0a576e\"\n" +
                    "        }\n" +
                    "    },\n" +
                    "    \"TCT\": {\n" +
                    "        \"ALCATELONETOUCH991D\": {\n" +
                    "            \"InitString\": \"de3f83dcb35e4be6c50b2c792a5599970ca173026b2393b575c1bc04d45966360" +
                    "401d26bd1d4ac913bd038adcf90e722212706572b61ec9724ddcca982aa3b6f3763bcb297e3a6fbecc4a40a2cd6ded5" +
                    "efb7c7262ed013556e23ae16385d1dc7ff68dc1f484d1da71b2b12e5a70262cc\"\n" +
                    "        },\n" +
                    "        \"MTC975\": {\n" +
                    "            \"InitString\": \"6fc38ef541b8bff52100979c805fbd25010abafc9970ee8e156c40ee6c69d89805" +
                    "76a6129fc921aaf71c2005c5d0bc98521b61bc3c7cb22b3886bb5b2f79163e0053127288e2f6848474d65210" +
                    "42cec11ebe15da31c0b6f1b45d0b11b11df762e7e50590aa45d5d8c2bf342393e0d3dd\"\n" +
                    "        },\n" +
                    "        \"ALCATELONETOUCH985D\": {\n" +
                    "            \"InitString\": \"27f1d19b09ff708d947f8e1aa900ca3dc12279abed0f1980b2fb53ae076e4d49d4" +
                    "4090fbaaf1abc8a17f1e8c82fad01f75601a6f7eb99ffe9bd4902c50a388cbdad26165d9bbb6987f45a87481a940a98" +
                    "ecc05cefe722ff9ce33443b555b64d24d8cdc3528a597fb4d4e7bba5a7ee2eb\"\n" +
                    "        },\n" +
                    "        \"ALCATELONETOUCH918D\": {\n" +
                    "            \"InitString\": \"febcb4d3bad6a9931d6e015b7414430b54e1264bba6f0abb83100f375e1d36bb41" +
                    "2f1d5eb4f094991b61a2adae952d05c3f507814e9223554c00527f6899a1a7b98a0b48ef0a541c318fad96401978cf5" +
                    "c78a165b6ae395469e37e8c6249d8149077e13fc559417e22c8f8371f29bc87\"\n" +
                    "        },\n" +
                    "        \"MTC972\": {\n" +
                    "            \"InitString\": \"c7ee55eca47f5111d81dc10a3d61278b8b2e5d041122e19499defafb100e9f57b4" +
                    "c9944d018af958abf751f99b8dc0a7ee8c6b989d52d839cfcee11238d061b6e1d64e724ebe9977dedc9027bba607fc" +
                    "3a1f20315fb6a49f5fd233787d719e69\"\n" +
                    "        }\n" +
                    "    },\n" +
                    "    \"UMI\": {\n" +
                    "        \"ROME_X\": {\n" +
                    "            \"InitString\": \"4fc9033806935b39ec85b6e0ce4eda84c5a7af319aee2a960ac9e0e7647a61752" +
                    "95fbaf506a2771a5c514a852ed65950a8d60e1684d80d45302c218002b89f349a30f212a658a9481509f8686f5dbd8" +
                    "319fad7a6a9a063df\"\n" +
                    "        }\n" +
                    "    },\n" +
                    "    \"ZTE\": {\n" +
                    "        \"ZTEV790\": {\n" +
                    "            \"InitString\": \"caca6f606df6a5bd1f206bbc515846d9f02e863152db63c433eee7d5977a837b1d" +
                    "0d07f507495c6eed112ff98a14f6f57a1a0fbd34a277af8f12fd9d330a51809af2819e05f15c5bc8239a71695519" +
                    "1f672c160824303baaaf01efd2d21e3637\"\n" +
                    "        },\n" +
                    "        \"SMARTStart\": {\n" +
                    "            \"InitString\": \"fca5de7e19f9a74f1d8a5f1b6ea515f3a41b9e3919070f627b89c5ab65f897998" +
                    "5c9f9cc0cc2e9e8b9ece579d4ed9f73d32baefbcd78d7749e815b54ee83d4a1751d0418e21565c0d5706791d0aab7a" +
                    "ac6392c8dea00ffc840d64120330d9c27b2f227a56b00aadc8538ea316ccce4e4361e6f3615b5ff69\"\n" +
                    "        }\n" +
                    "    }\n" +
                    "}";

    // Private, so all access goes through getInstance. A Handler created with no arguments binds
    // to the calling thread's looper, so the first getInstance call must come from a thread with a
    // looper, normally the main thread.
    private PaymentController() {
        mPaymentHandler = new PaymentHandler();
    }

    // Account data for signed requests: login, optional instance name, password and the processing
    // URL found by dispatch.
    private class SessionData implements Serializable {
        private static final long serialVersionUID = 6517507325136210952L;

        private String email;
        private String instance;
        private String password;
        private String processing;

        // An email of the form "login:instance" also carries the instance name
        public void setEmail(String value) {
            email = value;
            if (email != null && email.contains(":")) {
                // Only the first two colon-separated pieces are kept. For "user:shop:x", email
                // becomes "user", instance becomes "shop", and "x" is dropped; "user:" gives an
                // empty instance. The email field is overwritten with the part before the first
                // colon, so getEmail never returns the original combined value.
                String[] splited = email.split(":", -1);
                email = splited[0];
                instance = splited[1];
            }
            else {
                // With no colon, any instance from an earlier setEmail call is dropped, so the
                // instance always matches the latest value set.
                instance = null;
            }
        }

        public String getEmail() {
            return email;
        }

        public void setPassword(String value) {
            password = value;
        }

        public String getPassword() {
            return password;
        }

        public void setProcessing(String value) {
            processing = value;
        }

        public String getProcessing() {
            return processing;
        }

        /**
         * Gates the Login and Signature parts in sendRequestPackage. An empty email or password
         * counts as missing, so such requests go out unsigned.
         */
        public boolean hasAccountData() {
            return  email != null && email.length() > 0
                    && password != null && password.length() > 0;
        }

        public String getInstance() {
            return instance;
        }
    }

    /**
     * Thread safe http client.
     */
	private static class HttpClientFactory {
		/**
		 * Shared by every request. Only the first call's timeout is applied; later calls get the
		 * cached client whatever timeout they pass.
		 */
		private static DefaultHttpClient client;
        /**
         * Synchronized, so concurrent workers cannot race to create two clients.
         */
        public static synchronized DefaultHttpClient getThreadSafeClient(final int timeout) {
            if( client != null)
                return client;
            // The first client is built only to borrow its default parameters and scheme registry.
            client = new DefaultHttpClient();
            final ClientConnectionManager mgr = client.getConnectionManager();
            final HttpParams params = client.getParams();
            // The connection timeout goes into the parameters that the replacement client below is
            // built with.
            HttpConnectionParams.setConnectionTimeout(params, timeout);
            // A client with a thread-safe connection manager, so requests from several worker
            // threads can share it.
            client = new DefaultHttpClient(new ThreadSafeClientConnManager(params, mgr.getSchemeRegistry()), params);
            return client;
        }
    }

    /**
     * A class for handling API requests.
     */
    private static class APIClient {

        /**
         * API timeout for cash payments.
         */
        public static final int CASH_TIMEOUT = 10000;

        /**
         * Default API timeout.
         */
        public static final int DEFAULT_TIMEOUT = 60000;

		/**
		 * Formats and parses schedule dates as a four-digit year, month and day joined by hyphens.
		 * It is shared by every builder and by ScheduleStep.getDateTry.
		 */
		private static final SimpleDateFormat DateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

        /**
         * Hardware data formatter.
         */
        private static SimpleDateFormat hdDTstamp = new SimpleDateFormat("yyyyMMddHHmmss");

        /**
         * Calculates MD5 hash.
         *
         * @param in string input value.
         * @return MD5 hash.
         */
        private static String md5(String in) {

            // Returns 32 upper-case hex digits of the MD5 digest, or null if hashing fails. It
            // produces the request signature and the EmailHash sent to dispatch.
            MessageDigest digest;
            String result = null;
            try {
                digest = MessageDigest.getInstance("MD5");
                digest.reset();
                // The string is encoded with the platform default charset before hashing.
                digest.update(in.getBytes());
                byte[] hash = digest.digest();
                int len = hash.length;
                // The buffer holds two hex digits per byte, so a 16-byte digest fills 32
                // characters.
                StringBuilder sb = new StringBuilder(len << 1);
                for (int i = 0; i < len; i++) {
                    // High nibble first, then low nibble. For a byte 0x3A this appends "3" then
                    // "a", and the final upper-casing turns it into "3A".
                    sb.append(Character.forDigit((hash[i] & 0xf0) >> 4, 16));
                    sb.append(Character.forDigit(hash[i] & 0x0f, 16));
                }
                // Locale.ENGLISH keeps the upper-casing independent of the device locale.
                result = sb.toString().toUpperCase(Locale.ENGLISH);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return result;
        }

        /**
         * Add the hardware data to API request.
         *
         * @param context application context.
         * @param pack    request data.
         * @throws JSONException
         * @throws NullPointerException
         */
        private static void addHardwareDataToRequest(Context context, JSONObject pack) throws JSONException, NullPointerException, PackageManager.NameNotFoundException {

            // These keys go into the Params object of every request, next to the Method array.
            pack.put("AppID", "ibox.pro.sdk");
            // Through HData.GetString this is the telephony device ID; any failure there gives an
            // empty string.
            pack.put("DeviceID", Consts.HData.GetString(context, "device_id"));
            // "2" when the screen size class is large or bigger, otherwise "1".
            pack.put("DeviceType", Consts.HData.GetString(context, "DeviceType"));
            pack.put("datetime", hdDTstamp.format(new Date()));
            pack.put("BuildNumber", VERSIONCODE);
            pack.put("Lang", context.getResources().getConfiguration().locale.getLanguage());
            pack.put("OS", "Android");
            pack.put("OSVersion", Build.VERSION.RELEASE);
            pack.put("PhoneManufacturer", Build.MANUFACTURER);
            pack.put("PhoneModel", Build.MODEL);
            pack.put("AppFramework", "java");
            pack.put("Lang", Consts.HData.Lang);
            // Zone plus daylight offset in milliseconds, divided by 3600000 to get hours. For a
            // zone of +3 h with no daylight time, 10800000 / 3600000 gives 3.0; a +5:30 zone gives
            // 5.5.
            float timeZone = (float) (Calendar.getInstance().get(Calendar.ZONE_OFFSET) + Calendar.getInstance().get(Calendar.DST_OFFSET)) / 3600000;
            // Locale.ENGLISH forces a dot as the decimal separator, and one decimal place keeps
            // half-hour zones, e.g. "5.5".
            String GMT = String.format(Locale.ENGLISH, "%.1f", timeZone % 24);
            pack.put("GMT", GMT);
            // Coordinates are sent only when LocationMngr has a fix less than five minutes old.
            LocationMngr.Location location = LocationMngr.getInstance().getCurrentLocation();
            if (location != null) {
                pack.put("Latitude", location.getLatitude());
                pack.put("Longitude", location.getLongitude());
            }
        }

        /**
         * Send request package to the server.
         *
         * @param context       application context.
         * @param url           URL to which the package is to be sent.
         * @param methodsDatas  package body.
         * @param account       account data.
         * @param requestTimout timout.
         * @return API response.
         */
        private static String sendRequestPackage(Context context, String url, ArrayList<HashMap<String, Object>> methodsDatas, SessionData account, int requestTimout) {
            // Null means the request failed; every exception is caught here and printed, and
            // callers turn null into a connection error or null result.
            String responseStr = null;
            try {
                HttpPost post = new HttpPost(url);
                JSONObject data = new JSONObject();

                JSONArray methods = new JSONArray();

                MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                Charset chars = Charset.forName("UTF-8");
                // Each method map becomes one object in the Method array, in list order.
                if (methodsDatas != null)
                    for (HashMap<String, Object> methodData : methodsDatas) {
                        JSONObject methodObj = new JSONObject();
                        if (methodData != null)
                            for (Map.Entry<String, Object> entry : methodData.entrySet()) {
                                Object val = entry.getValue();
                                if (val != null) {
                                    // Byte arrays do not go into the JSON. Each one becomes a
                                    // separate binary part named by its map key, such as Photo,
                                    // Sign or an image GUID.
                                    if (val instanceof byte[]) {
                                        ByteArrayBody body = new ByteArrayBody((byte[]) val, "application/octet-stream", entry.getKey());
                                        FormBodyPart formBodyPart = new FormBodyPart(entry.getKey(), body);
                                        entity.addPart(formBodyPart);
                                    } else if (val instanceof JSONObject) {
                                        methodObj.put(entry.getKey(), val);
                                    } else
                                        methodObj.put(entry.getKey(), val.toString());
                                }
                            }
                        methods.put(methodObj);
                    }

                JSONObject params = new JSONObject();
                addHardwareDataToRequest(context, params);

                data.put("Method", methods);
                data.put("Params", params);

                String json = data.toString();
                // The signature is the MD5 of the exact JSON text followed by the password. The
                // server can only check it if the Request part carries that same text.
                if (account != null && account.hasAccountData()) {
                    entity.addPart("Login", new StringBody(account.getEmail()));
                    String signature = md5(json + account.getPassword());
                    entity.addPart("Signature", new StringBody(signature));
                }

                // data is not changed between the two toString calls, so the text sent here is the
                // text that was signed.
                StringBody json_body = new StringBody(data.toString(), chars);
                FormBodyPart json_formBodyPart = new FormBodyPart("Request", json_body);
                entity.addPart(json_formBodyPart);

                post.setEntity(entity);

                // Goes through the shared client; see HttpClientFactory for how the timeout is
                // applied.
                DefaultHttpClient httpClient = HttpClientFactory.getThreadSafeClient(requestTimout);
                HttpResponse response = httpClient.execute(post);
                responseStr = EntityUtils.toString(response.getEntity());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return responseStr;
        }


		/**
		 * Response of Payment.EMVConfirm. Both getters return null when the flag is absent, null
		 * or not a boolean, so callers can tell "not sent" from false.
		 */
		private static class APISendMessageResult extends APIResult {
			private static class Consts {
				private static final String RequireSignature = "RequireSignature";
				private static final String EMVResultCriticalError = "EMVResultCriticalError";
			}

			public APISendMessageResult(JSONObject json) throws JSONException {
				super(json);
			}

			public Boolean getRequireSignature() {
				Boolean result = null;
				try {
					if (this.getJSON().has(Consts.RequireSignature) && !this.getJSON().isNull(Consts.RequireSignature)) {
						result = this.getJSON().getBoolean(Consts.RequireSignature);
					}
				} catch (Exception e) {
				}
				return result;
			}

			public Boolean isCritical() {
				Boolean result = null;
				try {
					if (this.getJSON().has(Consts.EMVResultCriticalError) && !this.getJSON().isNull(Consts.EMVResultCriticalError)) {
						result = this.getJSON().getBoolean(Consts.EMVResultCriticalError);
					}
				} catch (Exception e) {
				}
				return result;
			}
		}

		/**
		 * Splits a response into its per-method results. A null or unparsable response leaves
		 * mJSON null, and getResponseByIndex then returns null instead of throwing.
		 */
		private static class APIResultPackage {
			private static class Consts {
				private static final String MethodArray = "Method";
				private static final String MethodName = "Name";
			}

			private JSONArray mJSON;
			private HashMap<String, Integer> responseMap;

			protected APIResultPackage(String json) {
				try {
					// If two results share a name, the later index wins in responseMap.
					mJSON = new JSONObject(json).getJSONArray(Consts.MethodArray);
					responseMap = new HashMap<String, Integer>(mJSON.length());
					for (int i = 0; i < mJSON.length(); i++) {
						responseMap.put(
							mJSON.getJSONObject(i).getString(Consts.MethodName), 
							i);
					}
				} catch (Exception e) {
				}
			}

			/**
			 * Each caller sends a single method, so index 0 is the only one read.
			 */
			public JSONObject getResponseByIndex(int index) {
				JSONObject result = null;
				try {
					result = mJSON.getJSONObject(index);
				} catch (Exception e) {
				}
				return result;
			}

			@Override
			public final String toString() {
				return mJSON.toString();
			}
		}

		/**
		 * Response of Schedule.Submit with the created schedule and any validation messages.
		 */
		private static class APIScheduleSubmitResult extends APIResult {
			private static final String Schedule = "Schedule";
			private static final String Validation = "Validation";
			private static final long serialVersionUID = -286558393480846392L;

			private ArrayList<Validation> mValidations = null;

			public APIScheduleSubmitResult(JSONObject json) throws JSONException {
				super(json);
			}

			public ScheduleItem getSchedule() {
				try {
					if (this.getJSON().has(Schedule) && !this.getJSON().isNull(Schedule)) {
						return new ScheduleItem(this.getJSON().getJSONObject(Schedule));
					}
				} catch (Exception e) {
				}
				return null;
			}

			/**
			 * Parsed on first call and cached. If Validation is missing or malformed it returns
			 * null, and the next call tries again.
			 */
			public ArrayList<Validation> getValidation() {
				if (mValidations == null) {
					try {
						JSONArray valids = getJSON().getJSONArray(Validation);
						int size = valids.length();
						mValidations = new ArrayList<Validation>(size);
						for (int i = 0; i < size; i++) {
							mValidations.add(new Validation(valids.getJSONObject(i)));
						}
					} catch (Exception e) {
						mValidations = null;
					}
				}
				return mValidations;
			}
		}

		/**
		 * Response of ScheduleStep.Get: the planned steps, the total amount and validation
		 * messages.
		 */
		private static class APIScheduleStepResult extends APIResult {
			private static final String Amount = "Amount";
			private static final String Steps = "Steps";
			private static final String Validation = "Validation";
			private static final long serialVersionUID = -434600022964550837L;

			private ArrayList<ScheduleStep> mSteps = null;
			private ArrayList<Validation> mValidations = null;

			public APIScheduleStepResult(JSONObject json) throws JSONException {
				super(json);
			}

			/**
			 * Parsed on first call and cached. null when Steps is missing or any step is
			 * malformed.
			 */
			public ArrayList<ScheduleStep> getSteps() {
				if (mSteps == null) {
					try {
						JSONArray steps = getJSON().getJSONArray(Steps);
						int size = steps.length();
						mSteps = new ArrayList<ScheduleStep>(size);
						for (int i = 0; i < size; i++) {
							mSteps.add(new ScheduleStep(steps.getJSONObject(i)));
						}
					} catch (Exception e) {
						mSteps = null;
					}
				}
				return mSteps;
			}

			public ArrayList<Validation> getValidation() {
				if (mValidations == null) {
					try {
						JSONArray valids = getJSON().getJSONArray(Validation);
						int size = valids.length();
						mValidations = new ArrayList<Validation>(size);
						for (int i = 0; i < size; i++) {
							mValidations.add(new Validation(valids.getJSONObject(i)));
						}
					} catch (Exception e) {
						mValidations = null;
					}
				}
				return mValidations;
			}

			/**
			 * 0 when Amount is missing or not a number.
			 */
			public double getAmount() {
				double result = 0;
				try {
					result = getJSON().getDouble(Amount);
				} catch (Exception e) {
				}
				return result;
			}
		}

		/**
		 * One planned debit: an amount and the date it will be tried.
		 */
		private static class ScheduleStep {
			private static class Consts {
				private static final String Amount = "Amount";
				private static final String DateTry = "DateTry";
			}

			private JSONObject mJSON;

			public ScheduleStep(JSONObject json) {
				mJSON = json;
			}

			/**
			 * 0 when Amount is missing or not a number.
			 */
			public double getAmount() {
				double result = 0;
				try {
					result = mJSON.getDouble(Consts.Amount);
				} catch (Exception e) {
				}
				return result;
			}

			/**
			 * null when DateTry is missing, null or not in the year-month-day form of DateFormat.
			 */
			public Date getDateTry() {
				Date result = null;
				try {
					if (mJSON.has(Consts.DateTry) && !mJSON.isNull(Consts.DateTry)) {
						result = DateFormat.parse(mJSON.getString(Consts.DateTry));
					}
				} catch (Exception e) {
				}
				return result;
			}
		}

		/**
		 * One server validation message for a schedule request.
		 */
		private static class Validation {
			protected static class Consts {
				protected static final String Message = "Message";
			}

			private JSONObject mJSON;

			public Validation(JSONObject json) {
				mJSON = json;
			}

			/**
			 * Never null; a missing or null Message gives an empty string.
			 */
			public String getMessage() {
				String result = "";
				try {
					result = (mJSON.has(Consts.Message) && !mJSON.isNull(Consts.Message) ? mJSON.getString(Consts.Message) : "");
				} catch (Exception e) {
				}
				return result;
			}
		}

		private static class Reverse {
			/**
			 * Builds Reverse.Submit. ReaderType and ReaderData are sent only for card reversals,
			 * and Amount only when partialReverse is true, so a full reversal relies on the
			 * server's own amount.
			 */
			private static APIResult Submit(Context c, SessionData session, String transactionID, ReaderType readerType, String readerData, TransactionItem.InputType inputType, ReverseAction mode, boolean partialReverse, double amount) {
				APIResult result = null;
				try {
					HashMap<String, Object> data = new HashMap<String, Object>();
					data.put("Name", "Reverse.Submit");

					JSONObject args = new JSONObject();
					args.put("TransactionID", transactionID);
					args.put("InputType", inputType.getValue());
					if (readerType != null) {
						args.put("ReaderType", readerType.getType());
					}
					if (readerData != null) {
						args.put("ReaderData", readerData);
					}
					args.put("Mode", mode.getValue());
					args.put("PartialReverse", partialReverse);
					if (partialReverse)
						args.put("Amount", amount);
					data.put("Args", args);

					// cash reversals use a shorter timeout
					String responseStr = sendRequest(c, data, session, inputType == TransactionItem.InputType.CASH ? CASH_TIMEOUT : DEFAULT_TIMEOUT);
					APIResultPackage resultPackage = new APIResultPackage(responseStr);
					result = new APIResult(resultPackage.getResponseByIndex(0));
				} catch (Exception e) {
					e.printStackTrace();
					result = null;
				}
				return result;
			}

			/**
			 * Cash reversals carry no reader data and use the shorter cash timeout.
			 */
			public static APIResult submitCash(Context c, SessionData session, String transactionID, ReverseAction mode, boolean partialReverse, double amount) {
				return Submit(c, session, transactionID, null, null, TransactionItem.InputType.CASH, mode, partialReverse, amount);
			}

			/**
			 * Prepaid reversals carry no reader data and use the default timeout.
			 */
			public static APIResult submitPrepaid(Context c, SessionData session, String transactionID, ReverseAction mode, boolean partialReverse, double amount) {
				return Submit(c, session, transactionID, null, null, TransactionItem.InputType.PREPAID, mode, partialReverse, amount);
			}

			/**
			 * Card reversals carry the swiped card data read for this reversal.
			 */
			public static APIResult submitSwipe(Context c, SessionData session, String transactionID, ReaderType readerType, String readerData, ReverseAction mode, boolean partialReverse, double amount) {
				return Submit(c, session, transactionID, readerType, readerData, TransactionItem.InputType.SWIPE, mode, partialReverse, amount);
			}

			/**
			 * Sends receipt contacts and an optional signature image for a finished reversal. A
			 * null signature adds no Sign part.
			 */
			public static APIResult adjust(Context context, SessionData session, String transactionId, String emailAddress, String phoneNumber, byte[] signature) {
				APIResult result = null;
				try {
					HashMap<String, Object> data = new HashMap<String, Object>();
					data.put("Name", "Reverse.Adjust");

					JSONObject args = new JSONObject();
					args.put("TransactionID", transactionId);
					args.put("ReceiptEmail", emailAddress);
					args.put("ReceiptPhone", phoneNumber);

					data.put("Args", args);

					if (signature != null) {
						data.put("Sign", signature);
					}

					String responseStr = sendRequest(context, data, session);
					APIResultPackage resultPackage = new APIResultPackage(responseStr);
					result = new APIResult(resultPackage.getResponseByIndex(0));
				} catch (Exception e) {
					e.printStackTrace();
					result = null;
				}
				return result;
			}
		}
		
		private static class Report {
			/**
			 * Asks for one page of history. A null search is left out, and a failed request gives
			 * null.
			 */
			public static APIGetHistoryResult getHistory(Context context, SessionData session, int page, String search) {
				APIGetHistoryResult result = null;
				try {
					HashMap<String, Object> data = new HashMap<String, Object>();
					data.put("Name", "Report.History");

					JSONObject args = new JSONObject();
					args.put("Page", page);
					if (search != null) {
						args.put("Search", search);
					}

					data.put("Args", args);

					String responseStr = sendRequest(context, data, session);
					if (responseStr != null) {
						APIResultPackage resultPackage = new APIResultPackage(responseStr);
						result = new APIGetHistoryResult(resultPackage.getResponseByIndex(0));
					}
				} catch (Exception e) {
					e.printStackTrace();
					result = null;
				}
				return result;
			}

		    /**
		     * Uses the same Report.History method but sends ID instead of Page. The reversal path
		     * expects exactly one transaction back.
		     */
		    public static APIGetHistoryResult getTransactionByID(Context context, SessionData session, String trID) {
		        APIGetHistoryResult result = null;
		        try {
		            HashMap<String, Object> data = new HashMap<String, Object>();
		            data.put("Name", "Report.History");

		            JSONObject args = new JSONObject();
		            args.put("ID", trID);
		            data.put("Args", args);

		            String responseStr = sendRequest(context, data, session);
		            if (responseStr != null) {
		                APIResultPackage resultPackage = new APIResultPackage(responseStr);
		                result = new APIGetHistoryResult(resultPackage.getResponseByIndex(0));
		            }
		        } catch (Exception e) {
		            e.printStackTrace();
		            result = null;
		        }
		        return result;
		    }
		}

		private static class Schedule {
			/**
			 * Sent as WithSteps so the server also returns the planned steps.
			 */
			private static final int WITH_STEPS = 1;

			private static class Step {
				/**
				 * Builds ScheduleStep.Get, which previews the steps of a schedule without creating
				 * it. The result is shown to the listener for confirmation.
				 */
				public static APIScheduleStepResult get(Context context, SessionData session, RegularRepeatType type, double amount, int QuartMonthNumber, int AnnualMonthNum, int day, int hour, int minute, Date start, Date end, int dayOfWeek, List<Date> arbitraryDays, int count, RegularEndType endType) {
					APIScheduleStepResult result = null;
					try {
						HashMap<String, Object> data = new HashMap<String, Object>();
						data.put("Name", "ScheduleStep.Get");

						JSONObject args = new JSONObject();
						args.put("Type", type.getValue());
						args.put("Amount", amount);
						// Only the month argument that matches the repeat type is sent:
						// MonthNumber for Quarterly, Month for Annual.
						if (type == RegularRepeatType.Quarterly)
							args.put("MonthNumber", QuartMonthNumber);
						if (type == RegularRepeatType.Annual)
							args.put("Month", AnnualMonthNum);
						// Day is sent only for month-based types and is 0 otherwise. A Weekly
						// schedule, for example, sends Day 0 plus DayOfWeek.
						args.put("Day", (type == RegularRepeatType.Quarterly || type == RegularRepeatType.Annual || type == RegularRepeatType.Monthly) ? day : 0);
						// A negative hour or minute means no time of day, and then neither key is
						// sent.
						if (hour >= 0 && minute >= 0) {
							args.put("Hour", hour);
							args.put("Minute", minute);
						}
						args.put("Amount", amount);
	
						if (start != null) {
							// The key is lower-case "start". A one-time schedule (Never) also
							// sends the same date as Run.
							args.put("start", DateFormat.format(start));
							if (type == RegularRepeatType.Never)
								args.put("Run", DateFormat.format(start));
						}
	
						if (end != null)
							args.put("End", DateFormat.format(end));
	
						// Here a negative day of week means unset; Schedule.submit uses a null
						// Integer for the same thing.
						if (type == RegularRepeatType.Weekly && dayOfWeek >= 0)
							args.put("DayOfWeek", dayOfWeek);
	
						// Runs lists every chosen date, formatted like start; an empty or null
						// list is left out.
						if (type == RegularRepeatType.ArbitraryDates && arbitraryDays != null && arbitraryDays.size() > 0) {
							JSONArray daysArray = new JSONArray();
							for (Date date : arbitraryDays) {
								daysArray.put(DateFormat.format(date));
							}
							args.put("Runs", daysArray);
						}

						args.put("Count", count);
						// Sent as the enum ordinal (BY_QUANTITY 0, AT_DAY 1), so reordering
						// RegularEndType changes what the server receives.
						args.put("EndType", endType.ordinal());
	
						data.put("Args", args);
	
						String responseStr = sendRequest(context, data, session);
						result = new APIScheduleStepResult(new APIResultPackage(responseStr).getResponseByIndex(0));
					} catch (Exception e) {
						e.printStackTrace();
						result = null;
					}
					return result;
				}
			}

			/**
			 * Builds Schedule.Submit from the confirmed parameters and the swiped card data. Any
			 * exception, including a null reader type at the ReaderType line, ends in a null
			 * result.
			 */
			private static APIScheduleSubmitResult submit(Context context, SessionData session, double amount, String description, ReaderType readerType, String readerData, String receiptEmail, String receiptPhone, byte[] photo, RegularRepeatType type, int QuartMonthNumber, int AnnualMonthNum, int day, int hour, int minute, Date start, Date end, Integer dayOfWeek, List<Date> arbitraryDays, int count, RegularEndType endType, String paymentProductItemCode, Map<String, String> paymentProductTextData, Map<String, byte[]> paymentProductImageData) {
				APIScheduleSubmitResult result = null;
				try {
					HashMap<String, Object> data = new HashMap<String, Object>();
					data.put("Name", "Schedule.Submit");

					JSONObject args = new JSONObject();
					args.put("ServiceID", "CARDPORT-PRO.ACCEPT-PAYMENT");
					args.put("Amount", amount);
					args.put("Description", description);
					args.put("ReaderType", readerType.getType());
					args.put("ReaderData", readerData);
					// Schedules are always submitted with the swipe input type.
					args.put("InputType", PaymentInputType.SWIPE.value);
					args.put("ReceiptEmail", receiptEmail);
					args.put("ReceiptPhone", receiptPhone);
					args.put("WithSteps", Schedule.WITH_STEPS);
					args.put("Type", type.getValue());
					// Excludes the types that never use a month; inside, only the argument
					// matching Quarterly or Annual is sent.
					if (type != RegularRepeatType.Never && type != RegularRepeatType.ArbitraryDates && type != RegularRepeatType.Weekly ) {
						if (type == RegularRepeatType.Quarterly)
							args.put("MonthNumber", QuartMonthNumber);
						if (type == RegularRepeatType.Annual)
							args.put("Month", AnnualMonthNum);
					}
					args.put("Day", (type == RegularRepeatType.Quarterly || type == RegularRepeatType.Annual || type == RegularRepeatType.Monthly) ? day : 0);
					if (hour >= 0 && minute >= 0) {
						args.put("Hour", hour);
						args.put("Minute", minute);
					}
					args.put("Count", count);
					args.put("EndType", endType.ordinal());

					if (start != null) {
						args.put("start", DateFormat.format(start));
						if (type == RegularRepeatType.Never)
							args.put("Run", DateFormat.format(start));
					}

					if (end != null)
						args.put("End", DateFormat.format(end));

					// A null dayOfWeek leaves the key out even for Weekly.
					if (type == RegularRepeatType.Weekly && dayOfWeek != null)
						args.put("DayOfWeek", dayOfWeek);

					if (type == RegularRepeatType.ArbitraryDates && arbitraryDays != null && arbitraryDays.size() > 0) {
						JSONArray daysArray = new JSONArray();
						for (Date date : arbitraryDays) {
							daysArray.put(DateFormat.format(date));
						}
						args.put("Runs", daysArray);
					}
					
					// The photo travels as a binary part named Photo, outside Args.
					if (photo != null)
						data.put("Photo", photo);

					if (paymentProductItemCode != null) {
						JSONArray productsArray = new JSONArray();
						JSONObject productEntity = new JSONObject();
						productEntity.put("ProductCode", paymentProductItemCode);

						if (paymentProductTextData != null || paymentProductImageData != null) {
							JSONArray fieldsArray = new JSONArray();

							if (paymentProductTextData != null) {
								Iterator<Map.Entry<String, String>> textFieldsIterator = paymentProductTextData.entrySet().iterator();
								while (textFieldsIterator.hasNext()) {
									Map.Entry<String, String> nextEntry = textFieldsIterator.next();
									// Text fields with a null or empty value are skipped.
									if (nextEntry != null && nextEntry.getValue() != null && nextEntry.getValue().length() > 0) {
										JSONObject nextFieldEntity = new JSONObject();
										nextFieldEntity.put("FieldCode", nextEntry.getKey());
										nextFieldEntity.put("TextVal", nextEntry.getValue());
										fieldsArray.put(nextFieldEntity);
									}
								}
							}

							// image bytes travel as separate request entries, referenced by a generated GUID
							if (paymentProductImageData != null) {
								Iterator<Map.Entry<String, byte[]>> imageFieldsIterator = paymentProductImageData.entrySet().iterator();
								while (imageFieldsIterator.hasNext()) {
									Map.Entry<String, byte[]> nextEntry = imageFieldsIterator.next();
									if (nextEntry != null && nextEntry.getValue() != null) {
										JSONObject nextFieldEntity = new JSONObject();
										nextFieldEntity.put("FieldCode", nextEntry.getKey());
										String nextPhotoUUID = UUID.randomUUID().toString().toUpperCase(Locale.UK);
										nextFieldEntity.put("ImageBytesGuid", nextPhotoUUID);
										// Stored under the GUID at the method level, so
										// sendRequestPackage sends the bytes as a binary part of
										// that name.
										data.put(nextPhotoUUID, nextEntry.getValue());
										fieldsArray.put(nextFieldEntity);
									}
								}
							}

							productEntity.put("Fields", fieldsArray);
						}

						productsArray.put(productEntity);
						args.put("Products", productsArray);
					}

					data.put("Args", args);

					String responseStr = sendRequest(context, data, session);
					if (responseStr != null) {
						result = new APIScheduleSubmitResult(new APIResultPackage(responseStr).getResponseByIndex(0));
					}
				} catch (Exception e) {
					e.printStackTrace();
					result = null;
				}
				return result;
			}

			/**
			 * Attaches a signature image to a created schedule. A null signature adds no Sign
			 * part.
			 */
			public static APIResult adjust(Context context, SessionData session, int scheduleID, byte[] signature) {
				APIResult result = null;
				try {
					HashMap<String, Object> data = new HashMap<String, Object>();
					data.put("Name", "Schedule.Adjust");

					JSONObject args = new JSONObject();
					args.put("ID", scheduleID);
					data.put("Args", args);

					if (signature != null) {
						data.put("Sign", signature);
					}

					String responseStr = sendRequest(context, data, session);
					if (responseStr != null) {
						result = new APIResult(new APIResultPackage(responseStr).getResponseByIndex(0));
					}
				} catch (Exception e) {
					e.printStackTrace();
					result = null;
				}
				return result;
			}
		}

		/**
		 * Unsigned requests to an explicit URL, without session data; dispatch lookups use them.
		 */
		private static String sendRequest(Context c, String url, HashMap<String, Object> parameters) {
			return sendRequest(c, url, parameters, DEFAULT_TIMEOUT);
		}

		private static String sendRequest(Context c, String url, HashMap<String, Object> parameters, int timeout) {
			ArrayList<HashMap<String, Object>> method = new ArrayList<HashMap<String, Object>>(1);
			method.add(parameters);
			return sendRequestPackage(c, url, method, null, timeout);
		}

		private static String sendRequest(Context c, HashMap<String, Object> parameters, SessionData session) {
			return sendRequest(c, parameters, session, DEFAULT_TIMEOUT);
		}

		// resolves the processing server for the session on first use
		private static String sendRequest(Context c, HashMap<String, Object> parameters, SessionData session, int timeout) {
			// A null or empty processing URL triggers the dispatch lookup. A failed lookup stores
			// null, so the next call tries again, and nothing is sent this time.
			String url = null;
			if (session != null && (session.getProcessing() == null || session.getProcessing().length() == 0)) {
				url = Dispatch.getProcessingServer(c, session.getEmail(), session.getInstance());
				session.setProcessing(url);
			}

			if ((session != null) && (session.getProcessing() == null)) {
				return null;
			} else {
				ArrayList<HashMap<String, Object>> method = new ArrayList<HashMap<String, Object>>(1);
				method.add(parameters);
				return sendRequestPackage(c, session.getProcessing(), method, session, timeout);
			}
		}

        /**
         * Method names and JSON keys used on the wire. The Payment and Dispatch builders read them
         * from here, while the Reverse, Report and Schedule builders spell the same literals
         * inline, so a renamed key must change in both places.
         */
        private static class Consts {
            private static final String Login = "Login";

            private static final String Params = "Params";
            private static final String Requset = "Request";

            private static final String Signature = "Signature";

            /**
             * Sent as ServiceID by Payment.submit; Schedule.submit spells the same literal itself.
             */
            private static final String ServiceID = "CARDPORT-PRO.ACCEPT-PAYMENT";

            private static class Reverse {
                private static class Submit {
                    private static final String Action = "Reverse.Submit";
                    private static final String TransactionId = "TransactionID";
                    private static final String Mode = "Mode";
                    private static final String PartialReverse = "PartialReverse";
                    private static final String Amount = "Amount";
                    private static final String ReaderType = "ReaderType";
                    private static final String ReaderData = "ReaderData";
                    private static final String InputType = "InputType";
                }

                private static class Adjust {
                    private static final String Action = "Reverse.Adjust";
                    private static final String TransactionId = "TransactionID";
                    private static final String Email = "ReceiptEmail";
                    private static final String Phone = "ReceiptPhone";
                    private static final String Signature = "Sign";
                }
            }

            private static class Payment {
                private static class Submit {
                    private static final String Action = "Payment.Submit";
                    private static final String CurrencyId = "CurrencyID";
                    private static final String TransactionId = "TransactionID";
                    private static final String ServiceId = "ServiceID";
                    private static final String Description = "Description";
                    private static final String Amount = "Amount";
                    private static final String ReaderType = "ReaderType";
                    private static final String ReaderData = "ReaderData";
                    private static final String InputType = "InputType";
                    private static final String Args = "Args";
                    private static final String AllowSwipeOverChip = "AllowSwipeOverChip";
                    private static final String SingleStepAuthMode = "SingleStepAuthMode";
                    private static final String Photo = "Photo";
                    private static final String Products = "Products";

                    private static class Response {
                        private static final String Transaction = "Transaction";
                        private static final String TerminalName = "TerminalName";
                        private static final String EMVOnlineProcessingResult = "EMVOnlineProcessingResult";
                        private static final String EMVData = "EMVData";
                        private static final String RequireSignature = "RequireSignature";
                    }

                    private static class Product {
                        private static final String ProductCode = "ProductCode";
                        private static final String Fields = "Fields";

                        private static final String FieldCode = "FieldCode";
                        private static final String TextVal = "TextVal";
                        private static final String ImageBytesGuid = "ImageBytesGuid";
                    }
                }

                private static class EMVSendMessage {
                    private static final String Action = "Payment.EMVSendMessage";
                    private static final String TransactionId = "TransactionID";
                    private static final String EMVMessage = "EMVMessage";
                }

                private static class Adjust {
                    private static final String Action = "Payment.Adjust";
                    private static final String TransactionId = "TransactionID";
                    private static final String Email = "ReceiptEmail";
                    private static final String Phone = "ReceiptPhone";
                    private static final String Signature = "Sign";
                }

                private static class SubmitFiscal {
                    private static final String Action = "Payment.SubmitFiscal";

                    private static final String TransactionID = "TransactionID";
                    private static final String FiscalPrinterSN = "FiscalPrinterSN";
                    private static final String FiscalShift = "FiscalShift";
                    private static final String FiscalCryptoVerifCode = "FiscalCryptoVerifCode";
                    private static final String FiscalDocSN = "FiscalDocSN";
                }
            }

            private static class Regular {
                private static class Submit {
                    private static final String Action = "Schedule.Submit";
                    private static final String WithSteps = "WithSteps";
                    private static final String Description = "Description";

                    private static final String ServiceId = "ServiceID";
                    private static final String Amount = "Amount";
                    private static final String ReaderType = "ReaderType";
                    private static final String ReaderData = "ReaderData";
                    private static final String InputType = "InputType";
                    private static final String Photo = "Photo";

                    private static final String Phone = "ReceiptPhone";
                    private static final String Email = "ReceiptEmail";

                    private static final String Start = "start";
                    private static final String Type = "Type";
                    private static final String EndType = "EndType";
                    private static final String DayOfWeek = "DayOfWeek";
                    private static final String Day = "Day";
                    private static final String Month = "Month";
                    private static final String MonthNumber = "MonthNumber";
                    private static final String Hour = "Hour";
                    private static final String Minute = "Minute";
                    private static final String Count = "Count";
                    private static final String End = "End";
                    private static final String Run = "Run";
                    private static final String Runs = "Runs";

                    private static final String Products = "Products";

                    private static class Product {
                        private static final String ProductCode = "ProductCode";
                        private static final String Fields = "Fields";

                        private static final String FieldCode = "FieldCode";
                        private static final String TextVal = "TextVal";
                        private static final String ImageBytesGuid = "ImageBytesGuid";
                    }
                }

                private static class Adjust {
                    private static final String Action = "Schedule.Adjust";
                    private static final String ScheduleID = "ID";
                }

                private static class Step {
                    private static class Get {
                        private static final String Action = "ScheduleStep.Get";

                        private static final String Run = "Run";
                        private static final String Runs = "Runs";
                        private static final String Start = "start";
                        private static final String DayOfWeek = "DayOfWeek";
                        private static final String Day = "Day";
                        private static final String Hour = "Hour";
                        private static final String Minute = "Minute";
                        private static final String Month = "Month";
                        private static final String MonthNumber = "MonthNumber";
                        private static final String Amount = "Amount";
                        private static final String Type = "Type";
                        private static final String Count = "Count";
                        private static final String End = "End";
                        private static final String EndType = "EndType";
                    }
                }
            }

            private static class Report {
                private static class History {
                    private static final String Action = "Report.History";
                    private static final String Page = "Page";
                    private static final String Search = "Search";
                    private static final String ID = "ID";
                }
            }

            private static class Method {
                private static final String Method = "Method";
                private static final String Name = "Name";
                private static final String Args = "Args";
            }

            private static class Dispatch {
                /**
                 * Dispatch hosts, tried in array order by getProcessingServer unless the system
                 * property replaces them. The first that answers with a host wins.
                 */
                private static final String[] DispatchServers = {
                        "https://dispatch-one.example/",
                        "https://dispatch-two.example/",
                        "https://dispatch-three.example/"
                };

                private static class GetServer {
                    private static final String Action = "Dispatch.GetServer";
                    private static final String EmailHash = "EmailHash";
                    /**
                     * Sent as ComponentType in every dispatch lookup.
                     */
                    private static final String COMPONENT_TYPE_DEFAULT = "API_ROBOT";
                    private static final String ComponentType = "ComponentType";

                    private static class Response {
                        private static final String Hosts = "Hosts";
                        private static final String URL = "URL";
                    }
                }
            }

            private static class HData {
                private static final String DateTimeFormat = "yyyyMMddHHmmss";
                private static final String DEFAULT_AppID = "ibox.pro.sdk";
                private static final String OS = "OS";
                private static final String OSAndroid = "Android";
                private static final String OSVersion = "OSVersion";
                private static final String PhoneManufacturer = "PhoneManufacturer";
                private static final String PhoneModel = "PhoneModel";
                private static final String Java = "java";

                private static final String AppId = "AppID";
                private static final String DeviceId = "DeviceID";
                private static final String resId_DeviceId = "device_id";
                private static final String Lat = "Latitude";
                private static final String Lng = "Longitude";
                private static final String DateTime = "datetime";
                private static final String DeviceType = "DeviceType";
                /**
                 * DeviceType codes chosen by GetString from the screen size class.
                 */
                private static final String Tablet = "2";
                private static final String Phone = "1";
                private static final String GMT = "GMT";
                private static final String BuildNumber = "BuildNumber";

                private static final String Language = "Lang";
                private static final String AppFramework = "AppFramework";
                /**
                 * Read once when HData is initialised, so a later change of the default locale is
                 * not reflected.
                 */
                private static final String Lang = Locale.getDefault().getLanguage();

                // Device type, device id or a string resource of the host application by name
                private static String GetString(Context c, String paramName) {
                    String result = "";
                    try {
                        // SIZE_LARGE and SIZE_XLARGE both pass the >= test, so both count as
                        // tablets.
                        if (paramName.equalsIgnoreCase(HData.DeviceType))
                            result = (c.getResources().getConfiguration().screenLayout
                                    & android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK) >= android.content.res.Configuration.SCREENLAYOUT_SIZE_LARGE
                                    ? HData.Tablet : HData.Phone;
                        else if (paramName.equalsIgnoreCase(HData.resId_DeviceId))
                            result = ((TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                        else {
                            // Any other name is looked up as a string resource of the host app. An
                            // unknown name gives id 0, getString throws, and the empty default is
                            // returned.
                            int rId = c.getResources().getIdentifier(paramName, "string", c.getPackageName());
                            result = c.getString(rId);
                        }
                    } catch (Exception ex) {
                    }
                    return result;
                }
            }
        }

        /**
         * Builds the Payment.* requests: submit, EMV confirm, receipt adjust and fiscal data.
         */
        private static class Payment {
            /**
             * Public entry that takes description before currency; it passes them to the private
             * overload, which expects currency first.
             */
            public static APIResult submit(Context c,
                                           SessionData sd,
                                           String trID,
                                           String description,
                                           double amountUSD,
                                           String currency,
                                           ReaderType readerType,
                                           String readerMessage,
                                           PaymentInputType inputType,
                                           boolean allowSwipeOverChip,
                                           byte[] photo,
                                           String itemCode,
                                           Map<String, String> textFields,
                                           Map<String, byte[]> imageFields,
                                           boolean singleStepAuthMode) {
                return submit(c, sd, trID, currency, description, amountUSD, readerType, readerMessage, inputType, allowSwipeOverChip, photo, itemCode, textFields, imageFields, singleStepAuthMode);
            }

            private static APIResult submit(Context c,
                                            SessionData sd,
                                            String trID,
                                            String currencyId,
                                            String description,
                                            double amountUSD,
                                            ReaderType readerType,
                                            String readerMessage,
                                            PaymentInputType inputType,
                                            boolean allowSwipeOverChip,
                                            byte[] photo,
                                            String itemCode,
                                            Map<String, String> textFields,
                                            Map<String, byte[]> imageFields,
                                            boolean singleStepAuthMode) {
                APIResult result = null;
                try {
                    HashMap<String, Object> parameters = new HashMap<>();
                    parameters.put(Consts.Method.Name, Consts.Payment.Submit.Action);

                    JSONObject args = new JSONObject();
                    // Args itself also holds an empty Args object. It is sent as built.
                    args.put(Consts.Method.Args, new JSONObject());
                    args.put(Consts.Payment.Submit.CurrencyId, currencyId);
                    // With no ID from the caller, a fresh upper-case UUID becomes the transaction
                    // ID.
                    args.put(Consts.Payment.Submit.TransactionId, trID != null ? trID : UUID.randomUUID().toString().toUpperCase(Locale.ENGLISH));
                    args.put(Consts.Payment.Submit.ServiceId, Consts.ServiceID);
                    args.put(Consts.Payment.Submit.Description, description);
                    args.put(Consts.Payment.Submit.Amount, amountUSD);

                    // Sent only for swipes, and only when allowed, so the value is always 1 when
                    // present.
                    if (inputType == PaymentInputType.SWIPE && allowSwipeOverChip)
                        args.put(Consts.Payment.Submit.AllowSwipeOverChip, allowSwipeOverChip ? 1 : 0);

                    // Sent only for chip or NFC input with single-step mode on, so the value is
                    // always 1 when present.
                    if ((inputType == PaymentInputType.CHIP || inputType == PaymentInputType.NFC) && singleStepAuthMode)
                        args.put(Consts.Payment.Submit.SingleStepAuthMode, singleStepAuthMode ? 1 : 0);

                    if (readerType != null)
                        args.put(Consts.Payment.Submit.ReaderType, readerType.getType());
                    if (readerMessage != null)
                        args.put(Consts.Payment.Submit.ReaderData, readerMessage);
                    // inputType must not be null: a null here throws inside the try and the method
                    // returns null.
                    args.put(Consts.Payment.Submit.InputType, inputType.value);

                    if (itemCode != null) {
                        JSONArray products = new JSONArray();
                        JSONObject product = new JSONObject();
                        product.put(Consts.Payment.Submit.Product.ProductCode, itemCode);
                        if (textFields != null || imageFields != null) {
                            JSONArray fields = new JSONArray();
                            if (textFields != null) {
                                Iterator<Map.Entry<String, String>> iterator = textFields.entrySet().iterator();
                                while (iterator.hasNext()) {
                                    Map.Entry<String, String> entry = iterator.next();
                                    // Text values must be non-null here, because a null value
                                    // throws and the whole submit returns null. Empty values are
                                    // skipped.
                                    if (entry != null && entry.getValue().length() > 0) {
                                        JSONObject field = new JSONObject();
                                        field.put(Consts.Payment.Submit.Product.FieldCode, entry.getKey());
                                        field.put(Consts.Payment.Submit.Product.TextVal, entry.getValue());
                                        fields.put(field);
                                    }
                                }
                            }
                            if (imageFields != null) {
                                Iterator<Map.Entry<String, byte[]>> iterator = imageFields.entrySet().iterator();
                                while (iterator.hasNext()) {
                                    Map.Entry<String, byte[]> entry = iterator.next();
                                    if (entry != null && entry.getValue() != null) {
                                        JSONObject field = new JSONObject();
                                        field.put(Consts.Payment.Submit.Product.FieldCode, entry.getKey());
                                        // Image bytes travel as a separate request parameter keyed by this GUID
                                        String uuid = UUID.randomUUID().toString().toUpperCase(Locale.ENGLISH);
                                        field.put(Consts.Payment.Submit.Product.ImageBytesGuid, uuid);
                                        // The image bytes sit in the method map under the GUID
                                        // written into the field, so the server can match the part
                                        // to its field.
                                        parameters.put(uuid, entry.getValue());
                                        fields.put(field);
                                    }
                                }
                            }
                            product.put(Consts.Payment.Submit.Product.Fields, fields);
                        }
                        products.put(product);
                        args.put(Consts.Payment.Submit.Products, products);
                    }
                    parameters.put(Consts.Method.Args, args);
                    if (photo != null)
                        parameters.put(Consts.Payment.Submit.Photo, photo);
                    // Signed with the session; on a missing processing URL or a failed request the
                    // result stays null.
                    String responseStr = APIClient.sendRequest(c, parameters, sd);
                    if (responseStr != null)
                        result = new APIResult((new APIResultPackage(responseStr)).getResponseByIndex(0));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return result;
            }

            /**
             * Reports the reader's final EMV result for a transaction already submitted, with
             * optional batch data from the reader.
             */
            public static APISendMessageResult emvConfirm(Context c, SessionData sd, String transactionID, ReaderListener.TransactionResult responseCode, String batchData) {
                APISendMessageResult result = null;
                try {
                    HashMap<String, Object> parameters = new HashMap<>();
                    parameters.put(Consts.Method.Name, "Payment.EMVConfirm");

                    JSONObject args = new JSONObject();
                    args.put(Consts.Payment.EMVSendMessage.TransactionId, transactionID);
                    if (batchData != null)
                        args.put("batchData", batchData);
                    // Without a result code, the literal string "null" is sent as EMVResultCode,
                    // not a JSON null.
                    Object respCodeObj = "null";
                    if (responseCode != null)
                        respCodeObj = Integer.valueOf(responseCode.getValue());
                    args.put("EMVResultCode", respCodeObj);

                    parameters.put(Consts.Method.Args, args);
                    String responseStr = APIClient.sendRequest(c, parameters, sd);
                    if (responseStr != null)
                        result = new APISendMessageResult((new APIResultPackage(responseStr)).getResponseByIndex(0));
                } catch (Exception e) {
                    e.printStackTrace();
                    result = null;
                }
                return result;
            }

            /**
             * Sends receipt contacts and an optional signature image for a finished payment. A
             * null sign adds no Sign part.
             */
            public static APIResult adjust(Context c, SessionData sd, String transactionID, String email, String phone, byte[] sign) {
                APIResult result = null;
                try {
                    HashMap<String, Object> parameters = new HashMap<>();
                    parameters.put(Consts.Method.Name, Consts.Payment.Adjust.Action);

                    JSONObject args = new JSONObject();
                    args.put(Consts.Payment.Adjust.TransactionId, transactionID);
                    args.put(Consts.Payment.Adjust.Email, email);
                    args.put(Consts.Payment.Adjust.Phone, phone);

                    parameters.put(Consts.Method.Args, args);
                    if (sign != null)
                        parameters.put(Consts.Payment.Adjust.Signature, sign);
                    String responseStr = APIClient.sendRequest(c, parameters, sd);
                    if (responseStr != null)
                        result = new APIResult((new APIResultPackage(responseStr)).getResponseByIndex(0));
                } catch (Exception e) {
                    e.printStackTrace();
                    result = null;
                }
                return result;
            }


            /**
             * Sends the fiscal receipt details of a transaction. The arguments must be in client
             * order: printer, shift, verification code, document.
             */
            public static APIResult submitFiscal(Context c, SessionData sd, String transactionID, int fiscalPrinterSN, int fiscalShift, int fiscalCryptoVerifCode, int fiscalDocSN) {
                APIResult result;
                try {
                    HashMap<String, Object> parameters = new HashMap<>();
                    parameters.put(Consts.Method.Name, Consts.Payment.SubmitFiscal.Action);

                    JSONObject args = new JSONObject();
                    args.put(Consts.Payment.SubmitFiscal.TransactionID, transactionID);
                    args.put(Consts.Payment.SubmitFiscal.FiscalPrinterSN, fiscalPrinterSN);
                    args.put(Consts.Payment.SubmitFiscal.FiscalShift, fiscalShift);
                    args.put(Consts.Payment.SubmitFiscal.FiscalCryptoVerifCode, fiscalCryptoVerifCode);
                    args.put(Consts.Payment.SubmitFiscal.FiscalDocSN, fiscalDocSN);

                    parameters.put(Consts.Method.Args, args);
                    String responseStr = APIClient.sendRequest(c, parameters, sd);
                    result = new APIResult((new APIResultPackage(responseStr)).getResponseByIndex(0));
                } catch (Exception e) {
                    e.printStackTrace();
                    result = null;
                }
                return result;
            }
        }

        private static class Dispatch {
            // Asks each dispatch server in turn for the processing host of the account
            private static String getProcessingServer(Context c, String email, String instanceName) {
                try {
                    HashMap<String, Object> parameters = new HashMap<>();
                    parameters.put(Consts.Method.Name, Consts.Dispatch.GetServer.Action);

                    JSONObject args = new JSONObject();
                    // The email is upper-cased before hashing, so "a@b" and "A@B" give the same
                    // EmailHash. A null email throws and the lookup returns null.
                    args.put(Consts.Dispatch.GetServer.EmailHash, APIClient.md5(email.toUpperCase(Locale.ENGLISH)));
                    args.put(Consts.Dispatch.GetServer.ComponentType, Consts.Dispatch.GetServer.COMPONENT_TYPE_DEFAULT);

                    // Sent only when the login included an instance name after a colon.
                    if (instanceName != null)
                        args.put("Instance", instanceName);

                    parameters.put(Consts.Method.Args, args);
                    // The setting payment.dispatch.servers (comma-separated URLs) takes the place of the built-in list
                    String setting = System.getProperty("payment.dispatch.servers");
                    String[] dispatchServers = setting == null ? Consts.Dispatch.DispatchServers : setting.split(",");
                    for (int i = 0; i < dispatchServers.length; i++) {
                        // Dispatch requests go unsigned, since no processing URL or session exists
                        // yet.
                        String responseStr = APIClient.sendRequest(c, dispatchServers[i], parameters);
                        try {
                            APIResult response = new APIResult((new APIResultPackage(responseStr)).getResponseByIndex(0));
                            // Only Hosts[0].URL is used. An invalid answer, missing Hosts or any
                            // parse error moves on to the next server.
                            if (response != null && response.isValid() && response.getJSON().has(Consts.Dispatch.GetServer.Response.Hosts)
                                    && !response.getJSON().isNull(Consts.Dispatch.GetServer.Response.Hosts))
                                return response.getJSON().getJSONArray(Consts.Dispatch.GetServer.Response.Hosts).getJSONObject(0).getString(Consts.Dispatch.GetServer.Response.URL);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        }
    }

    //**********************************************************************************************
    // Keys
    //**********************************************************************************************

    private static class SaveKey {
        /**
         * Bundle keys used by onSaveInstanceState and onCreate; both must use the same set.
         */
        private final static String CONFIG = "ibox.pro.sdk.external.PaymentController.config";
        private final static String READER = "ibox.pro.sdk.external.PaymentController.reader";
        private final static String ADDRESS = "ibox.pro.sdk.external.PaymentController.address";
        private final static String SINGLESTEP = "ibox.pro.sdk.external.PaymentController.singlestep";
        private final static String EMAIL = "ibox.pro.sdk.external.PaymentController.email";
        private final static String PASSWORD = "ibox.pro.sdk.external.PaymentController.password";
    }

    //**********************************************************************************************
    // Enumerations
    //**********************************************************************************************

    public enum ReaderEvent {
        /**
         * Ordinals travel as Message.arg1 and PaymentHandler decodes them with values(), so both
         * ends depend on this declaration order.
         */
        CONNECTED,
        DISCONNECTED,
        START_INIT,
        INIT_SUCCESSFULLY,
        INIT_FAILED,
        EJECT_CARD_TIMEOUT,
        SWIPE_CARD,
        EMV_TRANSACTION_STARTED,
        NFC_TRANSACTION_STARTED,
        WAITING_FOR_CARD,
        PAYMENT_CANCELED,
        EJECT_CARD,
        BAD_SWIPE,
        LOW_BATTERY
    }

    /**
     * Тип ошибки платежа.
     */
    public enum PaymentError {
    	/** Ошибка соединения с Сервером. */
    	CONNECTION_ERROR, 
    	/** Ошибка Сервера. */ 
    	SERVER_ERROR, 
    	/** Данные транзакции пусты или отсутствуют. */
    	TRANSACTION_NULL_OR_EMPTY, 
    	/** Транзакция не существует. */
    	NO_SUCH_TRANSACTION, 
    	/** Ошибка платежа. Используется для не опознанных ошибок платежа. */
    	EMV_ERROR, 
    	/** Платеж прервался ридером. */
    	EMV_TERMINATED, 
    	/** Платеж отклонен. */
    	EMV_DECLINED, 
    	/** Платеж отклонен пользователем. */
    	EMV_CANCEL, 
    	/** Ошибка чтения карты. */
    	EMV_CARD_ERROR, 
    	/** Карта заблокирована. */
    	EMV_CARD_BLOCKED, 
    	/** Ошибка работы ридера. */
    	EMV_DEVICE_ERROR, 
    	/** Карта не поддерживается. */
    	EMV_CARD_NOT_SUPPORTED, 
    	/** Нулевой платеж. */
    	EMV_ZERO_TRAN_EMV, 
    	/** Чиповые платежи не разрешены. */
    	EMV_NOT_ALLOWED, 
    	/** NFC платежи не разрешены. */
    	NFC_NOT_ALLOWED
    }

    // Returned by printText to report how printing went.
    public enum PrintResult {
        SUCCESS,
        NO_PAPER,
        WRONG_CMD,
        OVERHEAT,
        TIMEOUT,
        PRINTER_ERROR
    }

    public enum Currency {
        /**
         * The number is the ISO 4217 numeric currency code, and the second value is the count of
         * minor-unit digits. Both are handed to the reader when an EMV transaction starts.
         */
        RUB(643, 2),
        VND(704, 0);

        Currency(int code, int e) {
            this.code = code;
            this.e = e;
        }

        /**
         * Passed to the reader as a decimal string, e.g. "643".
         */
        private int code;
        /**
         * Minor-unit digits for the reader: 2 means the amount has two decimal places, 0 means
         * none.
         */
        private int e;

        int getCode() {
            return code;
        }

        int getE() {
            return e;
        }
    }

    public enum ReaderType {
        /**
         * Arguments are display name, wire type name, whether a paired Bluetooth device is needed,
         * NFC support and USB support.
         */
        P15("CHIP&PIN (P15)", "BBPos_WisePad", true, false, false),
        P16("CHIP&PIN (P16)", "BBPos_WisePad2", true, true, true),
        P16R("CHIP&PIN (P16R)", "BBPos_WisePad2Plus", true, true, false),
        M17("M17", "BBPos_WisePOS", false, true, false),
        P17("CHIP&PIN NFC (P17)", "GARDAZO_QPOSMINI", true, true, true);

        private String name;
        private String type;
        private boolean isWireless;
        private boolean nfcSupported;
        private boolean usbSupported;

        ReaderType(String name, String type, boolean isWireless, boolean nfcSupported, boolean usbSupported) {
            this.name = name;
            this.type = type;
            this.isWireless = isWireless;
            this.nfcSupported = nfcSupported;
            this.usbSupported = usbSupported;
        }

        /**
         * The value sent as ReaderType in payment, reversal and schedule requests.
         */
        protected String getType() {
            return type;
        }

        public String getName() {
            return name;
        }

        /**
         * Decides whether setReaderHandler by position looks up a paired Bluetooth device or
         * passes no address.
         */
        public boolean isWireless() { return isWireless; }

        public boolean isNfcSupported() {
            return nfcSupported;
        }

        public boolean isUsbSupported() {
            return usbSupported;
        }

        /**
         * True for P16, P16R and P17, the three types that support NFC and are wireless.
         */
        public boolean isMultiInputSupported() { return this == P17 || this == P16 || this == P16R; }
    }

	/**
	 * Payment input type enumeration class
	 */
	public enum PaymentInputType {
		/**
		 * Magnetic Stripe Card
		 */
		SWIPE(2), 
		/**
		 * Chip Card
		 */
		CHIP(3), 
		/**
		 * Tap Card
		 */
		NFC(4), 
		/**
		 * Cash
		 */
		CASH(10);

		/**
		 * Sent as InputType: 2 swipe, 3 chip, 4 tap, 10 cash.
		 */
		private int value;

		private PaymentInputType(int value) {
			this.value = value;
		}
	}

	/**
	 * ReverseAction class
	 */
	public enum ReverseAction {
		/**
		 * Cancel the transaction
		 */
		CANCEL("Cancel"),
		/**
		 * Return the transaction
		 */
		RETURN("Return");

		/**
		 * Sent as Mode in Reverse.Submit.
		 */
		private String value;

		ReverseAction(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	/**
	 * Regular repeat type enumeration class
	 */
	public enum RegularRepeatType {
		/**
		 * One time
		 */
		Never("delayedOnce"),
		/**
		 * By week
		 */
		Weekly("weekly"), 
		/**
		 * Monthly
		 */
		Monthly("monthly"), 
		/**
		 * Quarterly
		 */
		Quarterly("quarterly"), 
		/**
		 * Annual
		 */
		Annual("annual"), 
		/**
		 * Arbitrary Dates
		 */
		ArbitraryDates("arbitraryDates");

		/**
		 * Sent as Type in schedule requests.
		 */
		private String value;

		private RegularRepeatType(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	/**
	 * Regular end type enumeration class
	 */
	public enum RegularEndType {
		/**
		 * By payments count
		 */
		BY_QUANTITY,
		/**
		 * By date
		 */
		AT_DAY
	}

    /**
     * Stops the current payment worker and wakes up threads waiting on the reader.
     */
    private void interrupt() {
        // Interrupting the worker makes its pending wait or sleep throw, and the worker then
        // returns.
        if (mPaymentWorker != null) {
            mPaymentWorker.interrupt();
        }
        if (mReaderHelper != null) {
            // Wakes any reader thread blocked in onProcessOnline or onSelectApplication, so the
            // worker being stopped no longer holds them.
            synchronized (mReaderHelper.lock) {
                mReaderHelper.lock.notifyAll();
            }
            synchronized (mReaderHelper.selectAppLock) {
                mReaderHelper.selectAppLock.notifyAll();
            }
            if (mReaderHelper.readerHandler != null) {
                mReaderHelper.readerHandler.finalizeTransaction();
            }
        }
        // Cleared after the wake-ups, so reader callbacks from now on start a new worker instead
        // of using the stopped one.
        mPaymentWorker = null;
        mIsPaymentInProgress = false;
    }

    // Double-checked creation; the first call also fixes the looper of mPaymentHandler.
    public static PaymentController getInstance() {
        if (instance == null) {
            synchronized (PaymentController.class) {
                if (instance == null) {
                    instance = new PaymentController();
                }
            }
        }
        return instance;
    }

    public void onCreate(Context context, Bundle savedInstanceState) throws IllegalStateException {
        // Location updates start here so that requests can carry coordinates.
        LocationMngr.getInstance().start(context);
        if (savedInstanceState != null) {
            mSessionData.setEmail(savedInstanceState.getString(SaveKey.EMAIL));
            mSessionData.setPassword(savedInstanceState.getString(SaveKey.PASSWORD));
            mReaderConfig = savedInstanceState.getString(SaveKey.CONFIG);
            // The bundle must come from onSaveInstanceState after a reader was set, because
            // valueOf throws on a missing reader name.
            ReaderType readerType = ReaderType.valueOf(savedInstanceState.getString(SaveKey.READER));
            // Rebuilds the reader handler from the saved address and configuration.
            mReaderHelper.setReaderHandler(context, readerType,
                    savedInstanceState.getString(SaveKey.ADDRESS), mReaderConfig);
            mSingleStepEMV = savedInstanceState.getBoolean(SaveKey.SINGLESTEP);
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putString(SaveKey.EMAIL, mSessionData.getEmail());
        outState.putString(SaveKey.PASSWORD, mSessionData.getPassword());
        // Requires a reader type to be set; a null one fails at name().
        outState.putString(SaveKey.READER, mReaderHelper.readerType.name());
        outState.putString(SaveKey.ADDRESS, mBtReaderAddress);
        outState.putString(SaveKey.CONFIG, mReaderConfig);
        outState.putBoolean(SaveKey.SINGLESTEP, mSingleStepEMV);
    }

    public void onDestroy() {
        mReaderHelper.stop();
        LocationMngr.getInstance().stop();
    }

    // A disconnected reader is stopped and started again from scratch; a connected one is only
    // resumed.
    public void enable() {
        if (!isConnected()) {
            mReaderHelper.stop();
            mReaderHelper.start();
        } else {
            mReaderHelper.resume();
        }
    }

    public void disable() {
        // Pauses the reader first, then stops any worker and clears the in-progress flag.
        mReaderHelper.pause();
        interrupt();
    }

    public boolean isConnected() {
        return mReaderHelper.readerHandler == null ? false : mReaderHelper.readerHandler.isConnected();
    }

    // The positions in this list are the btPosition indexes taken by
    // ReaderHelper.setReaderHandler.
    public ArrayList<BluetoothDevice> getBluetoothDevices(Context context) {
        return new ArrayList<>(BluetoothAdapter.getDefaultAdapter().getBondedDevices());
    }

    public void setPaymentControllerListener(PaymentControllerListener listener) {
        // Listener calls made through messages run on the handler's looper thread; the confirm,
        // select and timeout questions run on the asking thread.
        mPaymentHandler.setListener(listener);
    }

    // Clearing the processing URL makes the next request look it up again for the new login.
    public void setCredentials(String email, String password) {
        mSessionData.setEmail(email);
        mSessionData.setPassword(password);
        mSessionData.setProcessing(null);
    }

    public void setReaderType(Context context, ReaderType readerType, String deviceAddress) throws IllegalStateException {
        // A null config makes ReaderHelper consult its built-in device table.
        setReaderType(context, readerType, deviceAddress, null);
    }

    private void setReaderType(Context context, ReaderType readerType, String deviceAddress, String config)
            throws IllegalStateException {
        // The reader cannot be swapped while a worker is running.
        if (mIsPaymentInProgress) {
            throw new IllegalStateException("payment is already in progress");
        }
        mReaderConfig = config;
        mReaderHelper.setReaderHandler(context, readerType, deviceAddress, mReaderConfig);
    }

    public ReaderType getReaderType() {
        // null until a reader handler has been created.
        return mReaderHelper != null && mReaderHelper.readerHandler != null ? mReaderHelper.readerType : null;
    }

    /**
     * Prints text on the reader's printer; only the P16R reader supports it.
     */
    public PrintResult printText(String text, Layout.Alignment alignment) throws IllegalStateException {
        if (getReaderType() != ReaderType.P16R) {
            throw new IllegalStateException("operation is not supported for selected reader");
        }
        // The cast holds because only a P16R reader passes the check above.
        return ((WisePad2PlusReaderHandler) mReaderHelper.readerHandler).printText(text, alignment);
    }

    public void setSingleStepEMV(boolean singleStepEMV) {
        mSingleStepEMV = singleStepEMV;
    }

    public boolean isSingleStepEMV() {
        return mSingleStepEMV;
    }

    public void startAutoConfig() throws IllegalStateException {
        if (mIsPaymentInProgress) {
            throw new IllegalStateException("payment is already in progress");
        }
        // Results come back as AUTOCONFIG_PROGRESS and AUTOCONFIG_FINISHED messages.
        mReaderHelper.startAutoConfig();
    }

    public void startPayment(Context context, PaymentContext paymentContext) throws PaymentException {
        if (isPaymentInProgress()) {
            throw new PaymentException("payment is already in progress");
        }
        // A zero amount passes; only a negative amount or a missing context or currency is
        // rejected.
        if (paymentContext == null || paymentContext.getAmount() < 0.0 || paymentContext.getCurrency() == null) {
            throw new PaymentException("invalid input data");
        }
        // Clears the old worker reference without interrupting it; the next PaymentWorker.start
        // does that.
        mPaymentWorker = null;
        mAppContext = context;
        mPaymentContext = paymentContext;
        mCancelPaymentContext = null;
        mEmvRetriesCount = 0;
        // A cash sale starts its worker at once. A card sale only arms the reader and waits for a
        // swipe, insert or tap callback. A schedule starts a swipe worker, which first fetches the
        // steps for confirmation.
        if (!isPaymentRegular()) {
            if (mPaymentContext.isCash()) {
                PaymentWorker paymentWorker = new PaymentWorker(mAppContext, mPaymentContext);
                paymentWorker.setInputType(PaymentInputType.CASH);
                paymentWorker.start();
            } else {
                mReaderHelper.reset();
                // Arms the insert and tap triggers, so onEMVInserted and onNFCDetected start a
                // worker.
                mReaderHelper.startEMVonInsert = true;
                mReaderHelper.setCurrencyName(paymentContext.getCurrency().name());
                if (paymentContext.getNFC()) {
                    mReaderHelper.readerHandler.setAcceptEMV(false);
                    mReaderHelper.readerHandler.setAcceptNFC(false);
                }
                // resume sets the accept flags from the payment mode before it resumes the reader.
                mReaderHelper.resume();
            }
        } else {
            PaymentWorker paymentWorker = new PaymentWorker(mAppContext, mPaymentContext);
            paymentWorker.setInputType(PaymentInputType.SWIPE);
            paymentWorker.start();
        }
    }

    public void reversePayment(Context context, String transactionID, ReverseAction action, Double amountToReverse,
            Currency currency) throws PaymentException {
        // A reversal and a payment cannot run at the same time.
        if (isPaymentInProgress()) {
            throw new PaymentException("payment is already in progress");
        }
        if (transactionID == null || action == null) {
            throw new PaymentException("invalid input data");
        }
        mPaymentWorker = null;
        mAppContext = context;
        mPaymentContext = null;
        mCancelPaymentContext = new CancelPaymentContext(transactionID, action);
        mCancelPaymentContext.setCurrency(currency);
        if (amountToReverse != null) {
            // mCancelPaymentContext is already replaced when a negative amount throws.
            if (amountToReverse < 0.0) {
                throw new PaymentException("invalid amount");
            }
            // With no amount given, handleReverse later uses the transaction's effective amount.
            mCancelPaymentContext.setReturnAmount(amountToReverse.doubleValue());
        }
        // No input type is set, so run takes the non-card branch and looks up the transaction
        // first.
        new PaymentWorker(mAppContext, mCancelPaymentContext).start();
    }

    public APIResult adjust(Context context, String transactionID, String receiptPhone, String receiptEmail,
            byte[] signature) {
        // The public order is phone before email; the client call takes email first, and the
        // arguments are swapped to match.
        return APIClient.Payment.adjust(context, mSessionData, transactionID, receiptEmail, receiptPhone, signature);
    }

    public APIResult adjust(Context context, int regularID, byte[] signature) {
        // Attaches a signature to a schedule by its ID.
        return APIClient.Schedule.adjust(context, mSessionData, regularID, signature);
    }

    public APIResult adjustReverse(Context context, String transactionID, String receiptPhone, String receiptEmail,
            byte[] signature) {
        // Same argument swap as adjust: the client takes email before phone.
        return APIClient.Reverse.adjust(context, mSessionData, transactionID, receiptEmail, receiptPhone, signature);
    }

    public APIGetHistoryResult getHistory(Context context, int page) {
        return APIClient.Report.getHistory(context, mSessionData, page, null);
    }

    public APIGetHistoryResult getTransactionByID(Context context, String transactionID) {
        return APIClient.Report.getTransactionByID(context, mSessionData, transactionID);
    }

    public APIResult submitFiscal(Context context, String transactionID, int printerID, int docID, int CVC, int shift) {
        // Remaps the public order (printer, document, code, shift) to the client order (printer,
        // shift, code, document).
        return APIClient.Payment.submitFiscal(context, mSessionData, transactionID, printerID, shift, CVC, docID);
    }

    public boolean isPaymentInProgress() {
        return mIsPaymentInProgress;
    }

    private boolean isPaymentRegular() {
        // A schedule is a payment whose context is a RegularPaymentContext.
        return mPaymentContext instanceof RegularPaymentContext;
    }

    private boolean isPaymentReverse() {
        return mCancelPaymentContext != null;
    }

    private boolean handleError(PaymentError error, String errorMessage) {
        // The error travels as its ordinal and message in a Bundle and is decoded by
        // PaymentHandler.
        Message message = mPaymentHandler.obtainMessage(PaymentHandler.ERROR);
        Bundle bundle = new Bundle();
        bundle.putInt(PaymentHandler.ErrorOrdinal, error.ordinal());
        bundle.putString(PaymentHandler.ErrorMessage, errorMessage);
        message.setData(bundle);
        if (mReaderHelper != null && mReaderHelper.readerHandler != null) {
            // Ends the reader's current transaction before the listener hears about the error.
            mReaderHelper.readerHandler.finalizeTransaction();
        }
        // Returns false when the handler's looper has quit and the message was not queued.
        return mPaymentHandler.sendMessage(message);
    }

    /**
     * Forwards a reader event; during a payment only connection changes are forwarded.
     */
    private void handleReaderEvent(ReaderEvent event) {
        if (!isPaymentInProgress() || event == ReaderEvent.CONNECTED || event == ReaderEvent.DISCONNECTED) {
            Message message = mPaymentHandler.obtainMessage(PaymentHandler.READER_EVENT, event.ordinal(), 0);
            mPaymentHandler.sendMessage(message);
        }
    }

    private boolean handlePaymentFinish(PaymentResultContext paymentResult) {
        // A finished payment resets the retry count, so the next sale starts with chip-only rules.
        mEmvRetriesCount = 0;
        mReaderHelper.pause();
        Message message = mPaymentHandler.obtainMessage(PaymentHandler.FINISHED);
        Bundle bundle = new Bundle();
        // The result travels as a Serializable in the Bundle.
        bundle.putSerializable(PaymentHandler.PaymentResult, paymentResult);
        message.setData(bundle);
        if (mReaderHelper != null && mReaderHelper.readerHandler != null) {
            mReaderHelper.readerHandler.finalizeTransaction();
        }
        return mPaymentHandler.sendMessage(message);
    }

    /**
     * Falls back to a swipe payment when the listener agrees after a failed schedule creation.
     */
    private void handleScheduleCreationFailed(PaymentError error, String errorMessage) {
        // Runs on the worker thread and calls the listener directly. A true answer starts a plain
        // swipe worker with the same context.
        if (mPaymentHandler.mListener != null && mPaymentHandler.mListener.onScheduleCreationFailed(error, errorMessage)) {
            PaymentWorker paymentWorker = new PaymentWorker(mAppContext, mPaymentContext);
            paymentWorker.setInputType(PaymentInputType.SWIPE);
            paymentWorker.start();
        }
    }

    private boolean handleConfirmSchedule(List<Map.Entry<Date, Double>> steps, double totalAmount) {
        // Without a listener the steps count as rejected. Called on the worker thread.
        return mPaymentHandler.mListener == null ? false
                : mPaymentHandler.mListener.onConfirmSchedule(steps, totalAmount);
    }

    private int handleSelectApplication(List<String> apps) {
        // Without a listener the first application, index 0, is chosen.
        return mPaymentHandler.mListener == null ? 0 : mPaymentHandler.mListener.onSelectApplication(apps);
    }

    private boolean handleCancellationTimeout() {
        // Without a listener the cancellation is not retried as a return.
        return mPaymentHandler.mListener == null ? false : mPaymentHandler.mListener.onCancellationTimeout();
    }

    /**
     * Context of the payment reversal process.
     */
    private static class CancelPaymentContext {
        /**
         * ID of the transaction to be canceled.
         */
        private String transactionID;

        /**
         * Current Action.
         */
        private ReverseAction action;

        /**
         * Transaction to cancel.
         */
        private TransactionItem transactionToCancel;

        /**
         * Result of the payment process.
         */
        private APIResult transactionResult;

        /**
         * Amount to be returned.
         */
        private Double returnAmount;

        /**
         * Transaction currency.
         */
        private Currency currency;

        /**
         * Creates new instance of cancel payment context.
         */
        public CancelPaymentContext(String transactionID, ReverseAction action) {
            this.transactionID = transactionID;
            this.action = action;
        }

        /**
         * Gets transaction id to be cancelled.
         *
         * @return Transaction ID
         */
        public String getTransactionID() {
            return transactionID;
        }

        /**
         * Sets the action that will be performed.
         *
         * @param action the action.
         */
        public void setAction(ReverseAction action) {
            this.action = action;
        }

        /**
         * Gets the action.
         *
         * @return Action of the current reversal payment process
         */
        public ReverseAction getAction() {
            return action;
        }

        /**
         * Sets transaction to be cancelled.
         *
         * @param transactionToCancel transaction object to be cancelled.
         */
        public void setTransactionToCancel(TransactionItem transactionToCancel) {
            this.transactionToCancel = transactionToCancel;
        }

        /**
         * Gets transaction to be cancelled.
         *
         * @return a transaction to cancel.
         */
        public TransactionItem getTransactionToCancel() {
            return transactionToCancel;
        }

        /**
         * Gets result of reverse a transaction.
         *
         * @return a transaction result of the reverse transaction.
         */
        public APIResult getTransactionResult() {
            return transactionResult;
        }

        /**
         * Sets result of reverse a transaction.
         *
         * @param transactionResult transaction result.
         */
        public void setTransactionResult(APIResult transactionResult) {
            this.transactionResult = transactionResult;
        }

        /**
         * Gets amount to be returned.
         *
         * @return Amount to be returned.
         */
        public Double getReturnAmount() {
            return returnAmount;
        }

        /**
         * Sets amount to be returned.
         *
         * @param returnAmount amount to be returned.
         */
        public void setReturnAmount(Double returnAmount) {
            this.returnAmount = returnAmount;
        }

        /**
         * Gets currency of reversal payment.
         *
         * @return Currency of reversal payment.
         */
        public Currency getCurrency() {
            return currency;
        }

        /**
         * Sets currency for the reversal payment.
         *
         * @param currency currency for the reversal payment.
         */
        public void setCurrency(Currency currency) {
            this.currency = currency;
        }
    }

    /**
     * Holds the card reader initialisation strings, keyed by device manufacturer and model.
     */
    private class Configuration extends AbstractEntity {

        /**
         * Wraps the parsed device table; AbstractEntity keeps the JSON.
         */
        public Configuration(JSONObject entity) {
            super(entity);
        }

        /**
         * @param manufacturer - the name of the manufacturer of the smartphone to get a configuration for
         * @param model        - smartphone model
         * @return the configuration (if any presents) for supplied parameters, otherwise null
         * Expected structure:
         * {
         * "manufacturer":{
         * "model": {
         * "InitString":"...",
         * },
         * ...
         * },
         * ...
         * }
         */
        private String getConfiguration(String manufacturer, String model) {
            try {
                if (getJSON().has(manufacturer)
                        && !getJSON().isNull(manufacturer)
                        && getJSON().getJSONObject(manufacturer).has(model)
                        && !getJSON().getJSONObject(manufacturer).isNull(model)) {
                    // A value that is not an object, or an entry without InitString, throws
                    // JSONException, which is caught, so the method returns null.
                    return getJSON().getJSONObject(manufacturer).getJSONObject(model).getString("InitString");
                }

            } catch (JSONException ignored) {
            }

            return null;
        }
    }

	// Moves worker and reader events onto its looper thread and calls the listener there.
	private static class PaymentHandler extends Handler {
		
		/**
		 * Message codes. Events carry data as arg1, obj or a Bundle, as each sender and
		 * handleMessage agree.
		 */
		public static final int ERROR = 0x01;
		public static final int READER_EVENT = 0x02;
		public static final int FINISHED = 0x03;
		public static final int STARTED = 0x04;
		public static final int AUTOCONFIG_PROGRESS = 0x07;
		public static final int CHARGE_LEVEL = 0x09;
		
    	/**
    	 * PIN messages carry no data.
    	 */
    	public static final int PIN_REQUEST = 0x05;
    	public static final int PIN_ENTERED = 0x06;
		
		/**
		 * Also read directly by the handle* methods on worker threads, outside handleMessage.
		 */
		private PaymentControllerListener mListener;
		
		public void setListener(PaymentControllerListener listener) {
			mListener = listener;
		}
		
		public static final String ErrorOrdinal = "errorOrdinal";
		public static final String ErrorMessage = "errorMessage";
		
		public static final String PaymentResult = "paymentResult";
		
		/**
		 * Result of reader autoconfig; the three keys below hold its Bundle data.
		 */
		public static final int AUTOCONFIG_FINISHED = 0x08;
		public static final String AutoconfigString = "autoconfigString";
		public static final String AutoconfigDefault = "autoconfigDefault";
		public static final String AutoconfigSuccess = "autoconfigSuccess";
		
		@Override
		public void handleMessage(Message msg) {
			// Without a listener a message is dropped, not kept for later.
			if( mListener == null) {
				return;
			}
			if( msg.what == ERROR) {
				Bundle data = msg.getData();
				// Decodes the ordinal written by handleError.
				PaymentError paymentError = PaymentError.values()[ data.getInt(ErrorOrdinal)];
				String paymentErrorMessage = data.getString(ErrorMessage);
				mListener.onError(paymentError, paymentErrorMessage);
			}
			else if( msg.what == READER_EVENT) {
				// arg1 holds a ReaderEvent ordinal from each sender.
				ReaderEvent readerEvent = ReaderEvent.values()[msg.arg1];
				mListener.onReaderEvent(readerEvent);
			}
			else if( msg.what == FINISHED) {
				Bundle data = msg.getData();
				PaymentResultContext paymentResult = (PaymentResultContext) data.getSerializable(PaymentResult);
				mListener.onFinished( paymentResult);
			}
			else if( msg.what == STARTED) {
				// obj is the transaction ID string from run or processOnline.
				String trID = String.valueOf(msg.obj);
				mListener.onTransactionStarted( trID);
			}
			else if( msg.what == PIN_REQUEST) {
				mListener.onPinRequest();
			}
			else if( msg.what == PIN_ENTERED) {
				mListener.onPinEntered();
			}
			else if( msg.what == CHARGE_LEVEL) {
				// obj is the battery percent boxed as a Double by onBatteryStatus.
				mListener.onBatteryState((Double) msg.obj);
			}
		}
	}

    /**
     * A class which contains all payment processing logic.
     */
    private class PaymentWorker extends Thread {

        /**
         * Context given at construction. Some steps read the outer mAppContext and mPaymentContext
         * instead, which hold the same values set by startPayment.
         */
        private final Context appContext;
        private final PaymentContext paymentContext;
        private final CancelPaymentContext cancelPaymentContext;
        /**
         * The worker waits on this lock for card data or the reader's EMV result; reader callbacks
         * notify it.
         */
        private final Object paymentLock = new Object();
        /**
         * Server response to the chip or NFC submission, stored by processOnline.
         */
        private APIResult emvSubmitResult;
        /**
         * Swipe track data or EMV tags from the reader. null means the card never reached the
         * online step.
         */
        private String readerData;
        private PaymentResultContext paymentResultContext;
        /**
         * Starts as a generated UUID and is replaced by the server's transaction ID once
         * submission succeeds; emvConfirm sends it.
         */
        private String emvTrID;

        /**
         * null until the server or the reader decides whether a signature is needed.
         */
        private Boolean requiresSignature;
        /**
         * Final EMV result from the reader, set by notifyEmvFinished.
         */
        private ReaderListener.TransactionResult trResult;
        private String batchData;
        /**
         * Confirms an EMV transaction with the server and fills paymentResultContext. It returns
         * true only when submission, reader result and confirmation all succeeded; on false an
         * error has already been reported.
         */
        private boolean finishEMV() {
            APIClient.APISendMessageResult emvConfirmResult = null;

            if (readerData != null) {
                // Only a null result repeats the loop. A non-null result with code -1 ends it
                // after a single one-second pause, and an interrupt during the pause ends it at
                // once.
                for (int retry = 0; emvConfirmResult == null && retry < 3; retry++) {
                    emvConfirmResult = APIClient.Payment.emvConfirm(mAppContext, mSessionData,
                            emvTrID, trResult, batchData);
                    if (emvConfirmResult == null || emvConfirmResult.getErrorCode() == -1) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException ex) {
                            break;
                        }
                    }
                }
            }

            if (emvSubmitResult == null || !emvSubmitResult.isValid()) {
                // With reader data present, processOnline has already reported the failed
                // submission, so only offline failures are reported here.
                if (readerData == null) {
                    handleEMVError();
                }
                return false;
            }
            // A declined or failed reader result uses the server's message when a confirmation
            // came back, otherwise the EMV error mapping.
            if (trResult != ReaderListener.TransactionResult.APPROVED) {
                if (emvConfirmResult != null) {
                    handleError(PaymentError.SERVER_ERROR, emvConfirmResult.getErrorMessage());
                } else {
                    handleEMVError();
                }
                return false;
            }

            if (!isEMVConfirmValid(emvConfirmResult)) {
                if (emvConfirmResult == null) {
                    handleError(PaymentError.CONNECTION_ERROR, null);
                } else {
                    handleError(PaymentError.SERVER_ERROR, emvConfirmResult.getErrorMessage());
                }
                return false;
            }

            // The confirm flag replaces the stored value only when that value is null or false, so
            // a true from the submission is kept.
            if (emvConfirmResult.getJSON().has("RequireSignature")
                    && (requiresSignature == null || requiresSignature == false)) {
                try {
                    requiresSignature = emvConfirmResult.getJSON().getBoolean("RequireSignature");
                } catch (JSONException e) {
                }
            }

            if (emvConfirmResult.getJSON().has("Transaction")
                    && !emvConfirmResult.getJSON().isNull("Transaction")) {
                try {
                    paymentResultContext.setTransactionItem(new TransactionItem(emvConfirmResult
                            .getJSON().getJSONObject("Transaction")));
                } catch (JSONException e) {
                }
            }

            // A missing or blank transaction ID counts as no transaction.
            if (paymentResultContext.getTransactionItem() == null
                    || paymentResultContext.getTransactionItem().getID().trim().length() == 0) {
                handleError(PaymentError.TRANSACTION_NULL_OR_EMPTY, null);
                return false;
            }
            // When neither response set the flag, the reader decides, using the NFC or EMV variant
            // for the input type.
            if (requiresSignature == null) {
                if (inputType == PaymentInputType.NFC) {
                    requiresSignature = mReaderHelper.readerHandler.requestSignForNFC();
                } else {
                    requiresSignature = mReaderHelper.readerHandler.requestSignForEMV();
                }
            }

            if (paymentResultContext != null) {
                paymentResultContext.setRequiresSignature(requiresSignature);
            }
            return true;
        }

        /**
         * Reports success from the submission alone; the confirmation goes out on its own thread
         * and is not awaited. It returns false after reporting an error.
         */
        private boolean finishSingleStep() {
            Thread emvConfirmThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    APIResult emvConfirmResult = null;

                    // Same retry rule as finishEMV: only a null result is retried, at most three
                    // times.
                    for (int retry = 0; emvConfirmResult == null && retry < 3; retry++) {
                        emvConfirmResult = APIClient.Payment.emvConfirm(mAppContext, mSessionData,
                                emvTrID, trResult, batchData);
                        if (emvConfirmResult == null || emvConfirmResult.getErrorCode() == -1) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException ignored) {
                                break;
                            }
                        }
                    }
                }
            });

            // Post EMV confirm to the backend without waiting for completion.
            emvConfirmThread.start();

            if (emvSubmitResult == null) {
                if (readerData != null) {
                    handleError(PaymentError.CONNECTION_ERROR, null);
                } else {
                    handleEMVError();
                }
                return false;
            }

            if (!emvSubmitResult.isValid()) {
                handleError(PaymentError.SERVER_ERROR, emvSubmitResult.getErrorMessage());
                return false;
            }

            if (paymentResultContext == null
                    || paymentResultContext.getTransactionItem() == null
                    || paymentResultContext.getTransactionItem().getID().trim().length() <= 0) {
                handleError(PaymentError.TRANSACTION_NULL_OR_EMPTY, null);
                return false;
            }

            // Unlike finishEMV, the reader's answer replaces any RequireSignature value that
            // processOnline stored.
            if (inputType == PaymentInputType.NFC) {
                requiresSignature = mReaderHelper.readerHandler.requestSignForNFC();
            } else {
                requiresSignature = mReaderHelper.readerHandler.requestSignForEMV();
            }

            if (paymentResultContext != null) {
                paymentResultContext.setRequiresSignature(requiresSignature);
            }
            return true;
        }

        /**
         * A valid result passes. An invalid one with EMVResultCriticalError present passes unless
         * it is critical or has code -1. Without that flag, only codes 0, 5028, 5006 and 5000
         * pass; for example code 5010 passes when the flag is false but fails when the flag is
         * absent.
         */
        private boolean isEMVConfirmValid(APIClient.APISendMessageResult result) {
            if (result == null) {
                return false;
            }
            if (!result.isValid()) {
                if (result.isCritical() != null) {
                    return !result.isCritical() && result.getErrorCode() != -1;
                }
                return result.getErrorCode() == 0 || result.getErrorCode() == 5028
                        || result.getErrorCode() == 5006 || result.getErrorCode() == 5000;
            }
            return true;
        }

        /**
         * Turns the reader's result into a PaymentError; with no reader result it reports
         * EMV_ERROR.
         */
        private void handleEMVError() {
            if (trResult == null) {
                handleError(PaymentError.EMV_ERROR, null);
                return;
            }

            switch (trResult) {
                case CANCEL:
                    handleError(PaymentError.EMV_CANCEL, null);
                    break;
                case TERMINATED:
                    handleError(PaymentError.EMV_TERMINATED, null);
                    break;
                case DECLINED:
                // Both results are reported as a declined payment.
                case CONDITION_NOT_SATISFIED:
                    handleError(PaymentError.EMV_DECLINED, null);
                    break;
                case CAPK_FAIL:
                case NOT_ICC:
                case MISSING_MANDATORY_DATA:
                case INVALID_ICC_DATA:
                case NO_EMV_APPS:
                    // card error
                    handleError(PaymentError.EMV_CARD_ERROR, null);
                    break;
                case CARD_BLOCKED:
                case APPLICATION_BLOCKED:
                    handleError(PaymentError.EMV_CARD_BLOCKED, null);
                    break;
                case DEVICE_ERROR:
                    handleError(PaymentError.EMV_DEVICE_ERROR, null);
                    break;
                case CARD_NOT_SUPPORTED:
                    handleError(PaymentError.EMV_CARD_NOT_SUPPORTED, null);
                    break;
                case ZERO_TRAN_EMV:
                    handleError(PaymentError.EMV_ZERO_TRAN_EMV, null);
                    break;
                case EMV_NOT_ALLOWED:
                    handleError(PaymentError.EMV_NOT_ALLOWED, null);
                    break;
                default:
                    handleError(PaymentError.EMV_ERROR, null);
                    break;
            }
        }

        /**
         * Set before start. Reversals leave it null, which sends run down the non-card branch.
         */
        private PaymentInputType inputType;

        /**
         * Called on the reader thread. If the worker is parked on paymentLock it is woken to
         * finish. Otherwise a copy carrying trResult is started, which skips the waits and
         * finishes at once. For example, onEMVFinished with no current worker builds an unstarted
         * worker whose state is NEW, so a copy runs.
         */
        public void notifyEmvFinished(ReaderListener.TransactionResult result, String batchData) {
            trResult = result;
            this.batchData = batchData;
            // The state check and notifyAll share the lock the worker waits on, so the worker
            // cannot start waiting between the two steps.
            synchronized (paymentLock) {
                if (getState() == State.WAITING || getState() == State.TIMED_WAITING) {
                    // resume payment worker
                    paymentLock.notifyAll();
                    return;
                }
            }
            // pass payment to new worker
            new PaymentWorker(this).start();
        }

        /**
         * When called before start, as onCardSwiped does for a new worker, no one is waiting and
         * the data is just preset.
         */
        public void notifyCardSwiped(String track2Data) {
            readerData = track2Data;
            // Wake up the worker waiting for card data
            synchronized (paymentLock) {
                paymentLock.notifyAll();
            }
        }

        @Override
        public synchronized void start() {
            // Must run before mPaymentWorker is set, because interrupt() stops and clears whatever
            // worker the field holds.
            PaymentController.this.interrupt();
            mPaymentWorker = this;
            super.start();
        }

        @Override
        public void run() {
            // The finally below clears the flag on every exit, early returns included.
            mIsPaymentInProgress = true;
            try {
                APIResult result;
                // Captured once, for the swipe submission below.
                ReaderType readerType = getReaderType();
                if (inputType == PaymentInputType.NFC) {
                    // Schedules accept only swipes; onNFCDetected has already reported
                    // NFC_NOT_ALLOWED.
                    if (isPaymentRegular()) {
                        return;
                    }
                    processNFC();
                } else if (inputType == PaymentInputType.CHIP) {
                    // Schedules accept only swipes; onEMVInserted has already reported
                    // EMV_NOT_ALLOWED.
                    if (isPaymentRegular()) {
                        return;
                    }
                    processEMV();
                } else {
                    // Run all other payment types (swipe card / cash)
                    if (isPaymentRegular()) {
                        // Recurrent payment: request the schedule steps unless they are already confirmed
                        if (!((RegularPaymentContext) paymentContext).isStepsConfirmed()) {
                            // Cleared while waiting for the steps and the listener's answer, so
                            // reader callbacks such as onCardSwiped are not ignored.
                            mIsPaymentInProgress = false;
                            RegularPaymentContext rpc = (RegularPaymentContext) paymentContext;
                            // The same month value fills both the quarterly and the annual
                            // argument; Step.get sends only the one matching the repeat type.
                            result = APIClient.Schedule.Step.get(appContext, mSessionData, rpc.getRepeatType(),
                                    rpc.getAmount(), rpc.getMonth(), rpc.getMonth(), rpc.getDay(), rpc.getHour(), rpc.getMinute(),
                                    rpc.getStartDate(), rpc.getEndDate(), rpc.getDayOfWeek(), rpc.getArbitraryDays(), rpc.getRepeatCount(), rpc.getEndType());
                        } else {
                            // Steps confirmed earlier, e.g. a new worker started by a swipe after
                            // confirmation: go straight to submitting the schedule.
                            doRegularPayment();
                            return;
                        }
                    } else if (isPaymentReverse()) {
                        // Reversal: look up the transaction to cancel
                        mIsPaymentInProgress = false;
                        // The first run fetches the transaction; a rerun reuses the cached lookup.
                        if (cancelPaymentContext.getTransactionResult() == null) {
                            result = APIClient.Report.getTransactionByID(appContext, mSessionData,
                                    cancelPaymentContext.transactionID);
                        } else {
                            result = cancelPaymentContext.getTransactionResult();
                        }
                        cancelPaymentContext.setTransactionResult(result);
                    } else {
                        // Single payment
                        String transactionID = UUID.randomUUID().toString().toUpperCase(Locale.ENGLISH);

                        // The listener learns the transaction ID before the request goes out.
                        mPaymentHandler.sendMessage(mPaymentHandler.obtainMessage(PaymentHandler.STARTED, transactionID));
                        if (paymentContext.isCash()) {
                            result = APIClient.Payment.submit(appContext, mSessionData, transactionID,
                                    paymentContext.getDescription(), paymentContext.getAmount(),
                                    paymentContext.getCurrency().name(), null, null, PaymentInputType.CASH, false,
                                    paymentContext.getImage(), paymentContext.getPaymentProductCode(), paymentContext.getPaymentProductTextData(),
                                    paymentContext.getPaymentProductImageData(), false);
                        } else {
                            result = APIClient.Payment.submit(appContext, mSessionData, transactionID,
                                    paymentContext.getDescription(), paymentContext.getAmount(),
                                    paymentContext.getCurrency().name(), readerType, readerData, inputType, mEmvRetriesCount >= MAX_EMV_RETRIES,
                                    paymentContext.getImage(), paymentContext.getPaymentProductCode(), paymentContext.getPaymentProductTextData(),
                                    paymentContext.getPaymentProductImageData(), false);
                        }
                    }

                    // A failed request reports a connection error first, then a step for each
                    // mode: a schedule asks the listener about falling back to a swipe, a reversal
                    // also reports NO_SUCH_TRANSACTION, and a sale asks the reader for a card
                    // again.
                    if (result == null) {
                        handleError(PaymentError.CONNECTION_ERROR, null);
                        if (isPaymentRegular()) {
                            mIsPaymentInProgress = false;
                            handleScheduleCreationFailed(PaymentError.CONNECTION_ERROR, null);
                        } else if (isPaymentReverse()) {
                            mIsPaymentInProgress = false;
                            handleError(PaymentError.NO_SUCH_TRANSACTION, null);
                        } else {
                            mReaderHelper.requestInsertCard();
                        }
                        return;
                    }
                    if (!result.isValid()) {
                        // Joins the server message and, for schedules, each validation message
                        // with ";". For "Bad" with messages A and B the text is "Bad;A;B;".
                        StringBuilder sb = new StringBuilder(result.getErrorMessage());
                        if (isPaymentRegular()) {
                            // In schedule mode the result always comes from Step.get, so the cast
                            // holds.
                            APIClient.APIScheduleStepResult schedule = (APIClient.APIScheduleStepResult) result;
                            if (schedule.getValidation() != null) {
                                sb.append(schedule.getValidation().size() > 0 ? ";" : "");
                                for (APIClient.Validation val : schedule.getValidation())
                                    sb.append(val.getMessage()).append(";");
                            }
                        }
                        handleError(PaymentError.SERVER_ERROR, sb.toString());
                        if (isPaymentRegular()) {
                            mIsPaymentInProgress = false;
                            handleScheduleCreationFailed(PaymentError.SERVER_ERROR, sb.toString());
                        } else if (isPaymentReverse()) {
                            mIsPaymentInProgress = false;
                            handleError(PaymentError.NO_SUCH_TRANSACTION, sb.toString());
                        } else {
                            mReaderHelper.requestInsertCard();
                        }
                        return;
                    }

                    if (isPaymentRegular()) {
                        handleRecurrentPaymentResult(result);
                    } else if (isPaymentReverse()) {
                        // In reversal mode the result comes from the history lookup. Exactly one
                        // transaction must match; zero or several report NO_SUCH_TRANSACTION.
                        APIGetHistoryResult apiGetHistoryResult = (APIGetHistoryResult) result;
                        if (apiGetHistoryResult.getTransactions() != null
                                && apiGetHistoryResult.getTransactions().size() == 1) {
                            handleReverse(apiGetHistoryResult.getTransactions().get(0));
                        } else {
                            mIsPaymentInProgress = false;
                            handleError(PaymentError.NO_SUCH_TRANSACTION, "");
                        }
                    } else {
                        handleSinglePaymentResult(result);
                    }
                }
            } finally {
                mIsPaymentInProgress = false;
            }
        }

        /**
         * Without a reader result, starts EMV on the reader and waits. It wakes either to card
         * tags for online approval or to a final offline result. Then it confirms, and on failure
         * it counts the attempt and asks for the card again after EMV_RETRY_TIMEOUT.
         */
        private void processEMV() {
            if (trResult == null) {
                synchronized (paymentLock) {
                    try {
                        // startEMV also disarms startEMVonInsert, so another insert event does not
                        // start a second worker.
                        mReaderHelper.startEMV(paymentContext.getAmount(), String
                                        .valueOf(paymentContext.getCurrency().getCode()),
                                paymentContext.getCurrency().getE());

                        // Wait for card data or the EMV result
                        paymentLock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }
                }

                // No tags means the wake came from notifyEmvFinished, and trResult already holds
                // the offline result.
                if (readerData != null) {
                    synchronized (paymentLock) {
                        // The reader thread in onProcessOnline releases paymentLock before it
                        // waits on lock, so this thread can take both. The answer is stored before
                        // notifyAll, so the woken reader thread returns it.
                        synchronized (mReaderHelper.lock) {
                            mReaderHelper.processOnlineResult = processOnline(readerData, PaymentInputType.CHIP);
                            mReaderHelper.lock.notifyAll();
                        }

                        try {
                            // Wait for the EMV result
                            paymentLock.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            return;
                        }
                    }
                }
            }

            boolean result;
            if (isSingleStepEMV()) {
                result = finishSingleStep();
            } else {
                result = finishEMV();
            }
            // Success reports the result and clears the stored online answer.
            if (result) {
                handlePaymentFinish(paymentResultContext);
                mReaderHelper.reset();
            } else {
                mEmvRetriesCount++;
                // Re-arms the insert trigger, so the next insert starts a new chip worker.
                mReaderHelper.startEMVonInsert = true;
                mReaderHelper.readerHandler.finalizeTransaction();
                // READER_EVENT carries the ReaderEvent ordinal as arg1.
                mPaymentHandler.sendMessage(mPaymentHandler.obtainMessage(PaymentHandler.READER_EVENT,
                        ReaderEvent.EJECT_CARD.ordinal(), 0));
                // An interrupt during the pause skips the new card request.
                try {
                    // Wait before requesting the card again
                    Thread.sleep(EMV_RETRY_TIMEOUT);
                    mReaderHelper.requestInsertCard();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Same flow as processEMV for tapped cards, except the reader is already reading and this
         * worker only waits for its data.
         */
        private void processNFC() {
            synchronized (paymentLock) {
                // The loop resumes once card data or the reader's result is present; a notify
                // with neither sends the worker back to waiting.
                while (readerData == null && trResult == null) {
                    try {
                        paymentLock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }
                }
            }

            // Tags without a final result need online approval first.
            if (trResult == null && readerData != null) {
                synchronized (paymentLock) {
                    synchronized (mReaderHelper.lock) {
                        mReaderHelper.processOnlineResult = processOnline(readerData, PaymentInputType.NFC);
                        mReaderHelper.lock.notifyAll();
                    }

                    try {
                        // Wait for the EMV result
                        paymentLock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }
                }
            }

            boolean result;
            if (isSingleStepEMV()) {
                result = finishSingleStep();
            } else {
                result = finishEMV();
            }
            if (result) {
                handlePaymentFinish(paymentResultContext);
                mReaderHelper.reset();
            } else {
                // Same retry handling as a failed chip attempt.
                mEmvRetriesCount++;
                mReaderHelper.startEMVonInsert = true;
                mReaderHelper.readerHandler.finalizeTransaction();
                mPaymentHandler.sendMessage(mPaymentHandler.obtainMessage(PaymentHandler.READER_EVENT,
                        ReaderEvent.EJECT_CARD.ordinal(), 0));
                try {
                    // Wait before requesting the card again
                    Thread.sleep(EMV_RETRY_TIMEOUT);
                    mReaderHelper.requestInsertCard();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

		/**
		 * Used for sales and schedules; the cancel context stays null.
		 */
		public PaymentWorker(Context appContext, PaymentContext paymentContext) {
			this.appContext = appContext;
			this.paymentContext = paymentContext;
			this.cancelPaymentContext = null;
		}

		/**
		 * Used for reversals; the payment context stays null.
		 */
		public PaymentWorker(Context appContext, CancelPaymentContext cancelPaymentContext) {
			this.appContext = appContext;
			this.cancelPaymentContext = cancelPaymentContext;
			this.paymentContext = null;
		}

		// copies the state of another worker
		private PaymentWorker(PaymentWorker paymentWorker) {
			this.appContext = paymentWorker.appContext;
			this.paymentContext = paymentWorker.paymentContext;
			this.cancelPaymentContext = paymentWorker.cancelPaymentContext;
			this.readerData = paymentWorker.readerData;
			this.inputType = paymentWorker.inputType;
			this.paymentResultContext = paymentWorker.paymentResultContext;
			this.emvTrID = paymentWorker.emvTrID;
			this.requiresSignature = paymentWorker.requiresSignature;
			this.trResult = paymentWorker.trResult;
			this.batchData = paymentWorker.batchData;
		}

		/**
		 * Called by onProcessOnline with EMV tags and by onCardSwiped with track data.
		 */
		public void setReaderData(String readerData) {
			this.readerData = readerData;
		}

		public void setInputType(PaymentInputType inputType) {
			this.inputType = inputType;
		}
		
		/**
		 * Builds the result of a swipe or cash sale and reports it. A missing RequireSignature
		 * defaults to true.
		 */
		private void handleSinglePaymentResult(APIResult paymentResult) {
			if( paymentResult.getJSON().has("Transaction") && !paymentResult.getJSON().isNull("Transaction")) {
				try {
					TransactionItem transactionItem = new TransactionItem(paymentResult.getJSON().getJSONObject("Transaction"));
					
					paymentResultContext = new PaymentResultContext();
					paymentResultContext.setTransactionItem(transactionItem);
					if( paymentResult.getJSON().has("RequireSignature") && !paymentResult.getJSON().isNull("RequireSignature")) {
						paymentResultContext.setRequiresSignature(paymentResult.getJSON().getBoolean("RequireSignature"));
					}
					else {
						paymentResultContext.setRequiresSignature(true);
					}
					if( paymentResult.getJSON().has("TerminalName") && !paymentResult.getJSON().isNull("TerminalName")) {
						paymentResultContext.setTerminalName(paymentResult.getJSON().getString("TerminalName"));
					}
					
					// Pauses the reader before the finish message; handlePaymentFinish pauses it
					// again.
					mReaderHelper.pause();
					PaymentController.this.handlePaymentFinish(paymentResultContext);
				} 
				catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		/**
		 * Shows the planned steps to the listener. On confirmation it goes on to submit the
		 * schedule; otherwise it ends and clears the in-progress flag.
		 */
		private void handleRecurrentPaymentResult(APIResult paymentResult) {
			
			if( paymentResult instanceof APIClient.APIScheduleStepResult == true) {
				APIClient.APIScheduleStepResult getStepsResult = (APIClient.APIScheduleStepResult) paymentResult;
				ArrayList<APIClient.ScheduleStep> scheduleSteps = getStepsResult.getSteps();
				List<Map.Entry<Date, Double>> steps = new ArrayList<Map.Entry<Date,Double>>(scheduleSteps.size());
				for( int i = 0; i < scheduleSteps.size(); i++) {
					// Date-to-amount entry for the listener. setValue stores the new amount (null
					// becomes 0.0) and returns null, not the previous value.
					class Entry implements Map.Entry<Date, Double> {
						private double amount = 0.0;
						private Date date;
						
						Entry(Date date, double amount) {
							this.date = date;
							this.amount = amount;
						}
						
						@Override
						public Double setValue(Double object) {
							this.amount = (object == null)? 0.0 : object;
							return null;
						}
						@Override
						public Double getValue() {
							return amount;
						}
						@Override
						public Date getKey() {
							return date;
						}
					}
					steps.add(new Entry(scheduleSteps.get(i).getDateTry(), scheduleSteps.get(i).getAmount()));
				}
				((RegularPaymentContext)paymentContext).setStepsConfirmed(
						handleConfirmSchedule(steps, getStepsResult.getAmount()));
				// Confirmation is stored in the context, so a later worker for the same context
				// skips the step preview.
				if( ((RegularPaymentContext)paymentContext).isStepsConfirmed()) {
					doRegularPayment();
					return;
				}
				mIsPaymentInProgress = false;
				return;
			}
		}
		
		/**
		 * Sends the reversal, waiting first for a card swipe when the original was paid by card.
		 */
		private void handleReverse(TransactionItem transaction) {

			cancelPaymentContext.setTransactionToCancel(transaction);
			if( cancelPaymentContext.getReturnAmount() == null) {
				// With no amount given, the effective amount of the transaction is reversed.
				cancelPaymentContext.setReturnAmount(transaction.getAmountEff());	//default
			}
			// Partial when the return amount is below the original amount. For an original of 100
			// and a return of 40, Amount 40 is sent as partial. With no return amount and an
			// effective amount of 100 the reversal is full; with an effective amount of 70 it is
			// partial.
			boolean isPartial = cancelPaymentContext.getReturnAmount() < cancelPaymentContext.getTransactionToCancel().getAmount();
			
			TransactionItem.InputType inputType = transaction.getInputType();
			APIResult reverseResult = null;
			
			// Cash and prepaid reversals need no card.
			if( inputType == TransactionItem.InputType.CASH) {
				reverseResult = APIClient.Reverse.submitCash(mAppContext, mSessionData, transaction.getID(), cancelPaymentContext.action, isPartial, cancelPaymentContext.getReturnAmount());
				handleReverseResult( reverseResult);
			}
			else if( inputType == TransactionItem.InputType.PREPAID) {
				reverseResult = APIClient.Reverse.submitPrepaid(mAppContext, mSessionData, transaction.getID(), cancelPaymentContext.action, isPartial, cancelPaymentContext.getReturnAmount());
				handleReverseResult( reverseResult);
			}
			else {
				// Card reversals need a fresh swipe. The reader is reset and resumed, and the
				// worker waits until notifyCardSwiped wakes it.
				if( readerData == null) {
					mReaderHelper.reset();
					mReaderHelper.resume();
					synchronized (PaymentWorker.this.paymentLock) {
						try {
							PaymentWorker.this.paymentLock.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
							return;
						}
					}
				}
				// The ID comes from the looked-up transaction, not from the caller's argument.
				reverseResult = APIClient.Reverse.submitSwipe(mAppContext, mSessionData, cancelPaymentContext.getTransactionToCancel().getID(), getReaderType(), readerData,
					cancelPaymentContext.action, isPartial, cancelPaymentContext.getReturnAmount());
				handleReverseResult( reverseResult);
			}
			
		}
		
		/**
		 * Reports the reversal result. Card reversals that fail start again through handleReverse,
		 * which waits for a new swipe.
		 */
		private void handleReverseResult(APIResult paymentResult) {
			
			// Cleared before anything else, so any retry waits for a new card read rather than
			// reusing the old one.
			readerData = null;
			cancelPaymentContext.setTransactionResult(null);
			
			if( paymentResult == null) {
				handleError(PaymentError.CONNECTION_ERROR, null);
				
				if( cancelPaymentContext.getTransactionToCancel().getInputType() == TransactionItem.InputType.CASH
						|| cancelPaymentContext.getTransactionToCancel().getInputType() == TransactionItem.InputType.PREPAID) {
					//nothing
				}
				else {
					// A failed card reversal restarts itself through handleReverse, which waits
					// for a new card read; cash and prepaid, which have no card to wait for, do not.
					handleReverse(cancelPaymentContext.getTransactionToCancel());
				}
			}
			else if( !paymentResult.isValid()) {
				// On the cancellation timeout the listener decides: true retries as a RETURN,
				// false ends without another error message.
				if( paymentResult.getErrorCode() == CANCELLATION_TIMEOUT_ERROR) {
					//таймаут отмены: при согласии повторяем как возврат
					if( handleCancellationTimeout()) {
						cancelPaymentContext.setAction(ReverseAction.RETURN);
						handleReverse(cancelPaymentContext.getTransactionToCancel());
						return;
					}
					//если вернули false, то выходим
				}
				else {
					//other
    				handleError(PaymentError.SERVER_ERROR, paymentResult.getErrorMessage());
    				
    				if( cancelPaymentContext.getTransactionToCancel().getInputType() == TransactionItem.InputType.CASH
    						|| cancelPaymentContext.getTransactionToCancel().getInputType() == TransactionItem.InputType.PREPAID) {
    					//nothing
    				}
    				else {
    					handleReverse(cancelPaymentContext.getTransactionToCancel());
    				}
				}
			}
			else {
				if( paymentResult.getJSON().has("Transaction") && !paymentResult.getJSON().isNull("Transaction")) {
					try {
						TransactionItem transactionItem = new TransactionItem(paymentResult.getJSON().getJSONObject("Transaction"));
						
						PaymentResultContext paymentResultContext = new PaymentResultContext();
						paymentResultContext.setTransactionItem(transactionItem);
						if( paymentResult.getJSON().has("RequireSignature") && !paymentResult.getJSON().isNull("RequireSignature")) {
							paymentResultContext.setRequiresSignature(paymentResult.getJSON().getBoolean("RequireSignature"));
						}
						else {
							// Without a server flag, only cash reversals skip the signature.
							paymentResultContext.setRequiresSignature(transactionItem.getInputType() == TransactionItem.InputType.CASH? false : true);
						}
						if( paymentResult.getJSON().has("TerminalName") && !paymentResult.getJSON().isNull("TerminalName")) {
							paymentResultContext.setTerminalName(paymentResult.getJSON().getString("TerminalName"));
						}
						// The reader is not paused for cash reversals.
						if( cancelPaymentContext.getTransactionToCancel().getInputType() != TransactionItem.InputType.CASH) {
							mReaderHelper.pause();
						}
						PaymentController.this.handlePaymentFinish(paymentResultContext);
					} 
					catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		
		}

		/**
		 * Submits a confirmed schedule with swiped card data, waiting for a swipe first if none is
		 * stored. On failure it reports the error and asks for the card again.
		 */
		private void doRegularPayment() {
			try {
				if( readerData == null) {
					mReaderHelper.reset();
					mReaderHelper.resume();
					synchronized (PaymentWorker.this.paymentLock) {
						try {
							PaymentWorker.this.paymentLock.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
							return;
						}
					}
				}
				
				//declare payment in process
				mIsPaymentInProgress = true;
	
				RegularPaymentContext regPaymentContext = (RegularPaymentContext)mPaymentContext;
				APIClient.APIScheduleSubmitResult submitResult = APIClient.Schedule.submit(
						mAppContext, mSessionData, regPaymentContext.getAmount(), regPaymentContext.getDescription(), 
						getReaderType(), readerData, 
						regPaymentContext.getReceiptEmail(),
						regPaymentContext.getReceiptPhone(),
						regPaymentContext.getImage(), 
						regPaymentContext.getRepeatType(), 
						regPaymentContext.getMonth(), regPaymentContext.getMonth(), 
						regPaymentContext.getDay(), regPaymentContext.getHour(), regPaymentContext.getMinute(), 
						regPaymentContext.getStartDate(), regPaymentContext.getEndDate(), 
						regPaymentContext.getDayOfWeek(), 
						regPaymentContext.getArbitraryDays(), 
						regPaymentContext.getRepeatCount(), 
						regPaymentContext.getEndType(),
						regPaymentContext.getPaymentProductCode(), 
						regPaymentContext.getPaymentProductTextData(), 
						regPaymentContext.getPaymentProductImageData());

				// Cleared at once, so a retry needs a fresh swipe.
				readerData = null;
				
				if( submitResult == null) {
					handleError(PaymentError.CONNECTION_ERROR, null);
					//повторно запрашиваем карту
					mReaderHelper.requestInsertCard();
					return;
				}
				if( !submitResult.isValid()) {
					// Joins the server message and validation messages with ";", the same way run
					// does.
					StringBuilder errorBuilder = new StringBuilder(submitResult.getErrorMessage());
					if( submitResult.getValidation() != null) {
						errorBuilder.append(submitResult.getValidation().size() > 0 ? ";" : "");
						for (APIClient.Validation error : submitResult.getValidation()) {
							errorBuilder.append(error.getMessage()).append(";");
						}
					}
					handleError(PaymentError.SERVER_ERROR, errorBuilder.toString());
					//повторно запрашиваем карту
					mReaderHelper.requestInsertCard();
					return;
				}
				
				PaymentResultContext resultContext = new PaymentResultContext();
				resultContext.setScheduleItem(submitResult.getSchedule());
				if (submitResult.getJSON().has("TerminalName") && !submitResult.getJSON().isNull("TerminalName")) {
					try {
						resultContext.setTerminalName(submitResult.getJSON().getString("TerminalName"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					// TerminalName is an empty string, not null, when the server sends none.
					resultContext.setTerminalName("");
				}
				// A created schedule always asks for a signature.
				resultContext.setRequiresSignature(true);
				
				PaymentController.this.handlePaymentFinish( resultContext);
			}
			finally {
				//undeclare payment in process
				mIsPaymentInProgress = false;
			}		
		}

		/**
		 * Submits chip or NFC tags to the server and returns the online processing result for the
		 * reader; null tells the reader no answer came. It also prepares paymentResultContext,
		 * emvTrID and requiresSignature for the finish step.
		 */
		private String processOnline(String tagsData, PaymentInputType position) {
			
			ReaderType readerType = mReaderHelper.readerType;
			// A fresh ID per attempt; the server's transaction ID replaces it after a successful
			// submission.
			emvTrID = UUID.randomUUID().toString().toUpperCase(Locale.ENGLISH);
			
			// The listener gets the attempt ID before the request goes out.
			mPaymentHandler.sendMessage(mPaymentHandler.obtainMessage(PaymentHandler.STARTED, emvTrID));
			String onlineProcessingResult = null;
			
			boolean isSingleStep = isSingleStepEMV();
			
			emvSubmitResult = APIClient.Payment.submit(
				mAppContext, 
				mSessionData, 
				emvTrID, 
				mPaymentContext.getDescription(),
				mPaymentContext.getAmount(),
				mPaymentContext.getCurrency().name(),
				readerType,
				tagsData,
				position,
				false,	//print receipt = false
				mPaymentContext.getImage(),
				
				mPaymentContext.getPaymentProductCode(), 
				mPaymentContext.getPaymentProductTextData(),
				mPaymentContext.getPaymentProductImageData(),
				isSingleStep
				);

			// Reports the failure here, so finishEMV does not report it again.
			if( emvSubmitResult == null || !emvSubmitResult.isValid()) {
				handleError(emvSubmitResult == null? PaymentError.CONNECTION_ERROR : PaymentError.SERVER_ERROR, emvSubmitResult == null? null : emvSubmitResult.getErrorMessage());
				return null;
			}
			
			TransactionItem transactionItem;
			// Without a Transaction object there is nothing to confirm, and the reader gets null.
			if( !emvSubmitResult.getJSON().has("Transaction") || emvSubmitResult.getJSON().isNull("Transaction")) {
				return null;
			}
			try {
				transactionItem = new TransactionItem(emvSubmitResult.getJSON().getJSONObject("Transaction"));
				// emvConfirm uses the server's ID from here on.
				emvTrID = transactionItem.getID();

				// paymentResultContext is only created when the server sent an online result.
				if (!emvSubmitResult.getJSON().has("EMVOnlineProcessingResult")
						|| emvSubmitResult.getJSON().isNull("EMVOnlineProcessingResult")) {
					return null;
				}

				paymentResultContext = new PaymentResultContext();
				paymentResultContext.setTransactionItem(transactionItem);

				if (emvSubmitResult.getJSON().has("TerminalName")
						&& !emvSubmitResult.getJSON().isNull("TerminalName")) {
					paymentResultContext.setTerminalName(emvSubmitResult
							.getJSON().getString("TerminalName"));

				}

				// requiresSignature keeps its previous value when the flag is absent or null.
				if (emvSubmitResult.getJSON().has("RequireSignature")
						&& !emvSubmitResult.getJSON().isNull("RequireSignature")) {
					requiresSignature = emvSubmitResult.getJSON().getBoolean(
							"RequireSignature");
				}

				// EMV tags from the server are copied into the result for the caller.
				JSONObject emvAnswerData = null;
				if (emvSubmitResult.getJSON().has("EMVData")
						&& !emvSubmitResult.getJSON().isNull("EMVData")) {
					emvAnswerData = emvSubmitResult.getJSON()
							.getJSONObject("EMVData");
				}
				if (emvAnswerData != null) {
					HashMap<String, String> tags = null;

					try {
						tags = new HashMap<String, String>();

						for (@SuppressWarnings("unchecked")
								Iterator<String> iter = emvAnswerData.keys(); iter
								.hasNext();) {
							String key = iter.next();
							// Keys or values that are empty or null are left out. Any parse
							// failure drops the whole map to null.
							if (key != null && key.length() > 0
									&& !emvAnswerData.isNull(key)
									&& emvAnswerData.getString(key).length() > 0) {
								tags.put(key, emvAnswerData.getString(key));
							}
						}
					} catch (Exception e) {
						tags = null;
					}

					paymentResultContext.setEmvData(tags);
				}

				// This string goes back to the reader through onProcessOnline.
				onlineProcessingResult = emvSubmitResult.getJSON().getString(
							"EMVOnlineProcessingResult");
			} catch (JSONException e) {
				return null;
			}
			return onlineProcessingResult;
		}
		
    }

    //**********************************************************************************************
    // Reader helper
    //**********************************************************************************************

    private class ReaderHelper implements ReaderListener {
        /**
         * The online answer written by the worker under lock and read by onProcessOnline after it
         * wakes. reset clears it between payments.
         */
        private String processOnlineResult;

        /**
         * Null when CONFIG failed to parse; otherwise holds the whole device table. A
         * non-null table can still return null from `getConfiguration` for devices it does not
         * list.
         */
        private Configuration configuration;
        /**
         * The active reader handler. null until setReaderHandler has run, and most methods here
         * check for that.
         */
        private IReaderHandler readerHandler;
        private ReaderType readerType;
        /**
         * Gates onEMVInserted and onNFCDetected. startEMV clears it while a transaction runs, a
         * failed attempt sets it again, and it follows the connection state.
         */
        private boolean startEMVonInsert = true;
        /**
         * The reader thread waits on this lock in onProcessOnline for the worker's online answer.
         */
        private final Object lock = new Object();
        /**
         * Guards the hand-off of the listener's application choice in onSelectApplication.
         */
        private final Object selectAppLock = new Object();

        public ReaderHelper() {
            // The `JSONObject` constructor declares `JSONException`, so parsing CONFIG has to
            // be wrapped even though its content is fixed.
            try {
                // The table is parsed from CONFIG each time a `ReaderHelper` is constructed.
                // It has three levels: manufacturer name, then model name, then an object holding
                // "InitString". An entry must sit under the exact manufacturer spelling the lookup
                // uses. For example, "LenovoA606" is found only under "Lenovo", and "LenovoA516"
                // only under "LENOVO". Keep each manufacturer key unique in the top level and each
                // model key unique inside its manufacturer. A lookup returns one value per key, so
                // a repeated key cannot hold two init strings. A key may appear as both
                // manufacturer and model, as "JingaBasconeo" does. The two levels are independent
                // maps. The init strings are opaque to this class and are returned verbatim.
                configuration = new Configuration(new JSONObject(CONFIG));
            } catch (JSONException e) {
                // The failure is only printed, and construction still completes. If CONFIG
                // ever stops being valid JSON, `configuration` stays null for the life of this
                // helper. Any code reading it must allow for that, not just for a null lookup
                // result.
                e.printStackTrace();
            }
        }

        /**
         * Stops any previous handler, then builds the one for readerType with the final address.
         * readerType must not be null, because switching on a null enum throws.
         */
        private void setReaderHandler(Context context, ReaderType readerType, String address, String config) {
            if (readerHandler != null)
                readerHandler.stop();

            if (config == null && configuration != null) {
                // request reader configuration for this device
                configuration.getConfiguration(Build.MANUFACTURER, Build.MODEL);
            }

            this.readerType = readerType;
            mBtReaderAddress = address;

            // readers without USB support can't use the usb mode address
            if (readerType != null && !readerType.isUsbSupported() && mBtReaderAddress != null && mBtReaderAddress.equalsIgnoreCase(USB_MODE_KEY))
                mBtReaderAddress = "";

            switch (readerType) {
                case P15:
                    readerHandler = new WisePadReaderHandler(context, mBtReaderAddress, this);
                    break;
                case P16:
                    // An address equal to USB_MODE_KEY, in any case, puts P16 and P17 into USB
                    // mode.
                    readerHandler = new WisePad2ReaderHandler(context, mBtReaderAddress, this, mBtReaderAddress != null && mBtReaderAddress.equalsIgnoreCase(USB_MODE_KEY));
                    break;
                case P16R:
                    readerHandler = new WisePad2PlusReaderHandler(context, mBtReaderAddress, this);
                    break;
                case M17:
                    // M17 uses a shared handler instance and takes no address.
                    readerHandler = WisePosReaderHandler.getInstance(context, this);
                    break;
                case P17:
                    readerHandler = new QPOSMiniHandler(context, mBtReaderAddress, this, mBtReaderAddress != null && mBtReaderAddress.equalsIgnoreCase(USB_MODE_KEY));
                    break;
            }
        }

        /**
         * Picks the address by position in getBluetoothDevices for wireless readers and passes
         * null otherwise. A null reader type does nothing.
         */
        public void setReaderHandler(Context context, ReaderType readerType, int btPosition, String config) {
            if (readerType != null)
                setReaderHandler(context, readerType, readerType.isWireless() ? getBluetoothDevices(context).get(btPosition).getAddress() : null, config);
        }

        /**
         * Clears the stored online answer before a new card transaction.
         */
        public void reset() {
            processOnlineResult = null;
        }

        /**
         * Registers this helper as listener before starting, so no reader callback is missed.
         */
        public void start() {
            if (readerHandler != null) {
                readerHandler.setListener(this);
                readerHandler.start();
            }
        }

        public void stop() {
            if (readerHandler != null) {
                readerHandler.stop();
            }
        }

        /**
         * Chip and NFC are accepted only for single payments, and NFC only when the handler
         * supports it. A reversal, for example, leaves only swipes enabled.
         */
        public void resume() {
            if (readerHandler != null) {
                readerHandler.setListener(this);
                readerHandler.setAcceptEMV(!isPaymentRegular() && !isPaymentReverse());
                readerHandler.setAcceptNFC(isPaymentRegular() || isPaymentReverse() || !readerHandler.isNFCSupported() ? false : true);
                readerHandler.resume();
            }
        }

        public void pause() {
            if (readerHandler != null) {
                readerHandler.pause();
            }
        }

        /**
         * Requires a reader handler to exist.
         */
        public void setCurrencyName(String currencyName) {
            readerHandler.setCurrencyName(currencyName);
        }

        //******************************************************************************************
        // Reader listener
        //******************************************************************************************

        @Override
        public void onConnectionChanged(boolean connected) {
            // A disconnect stops the running worker before the listener hears about it.
            if (!connected)
                interrupt();

            handleReaderEvent(connected ? PaymentController.ReaderEvent.CONNECTED : PaymentController.ReaderEvent.DISCONNECTED);

            startEMVonInsert = connected;
        }

        @Override
        public void onError() {
        }

        @Override
        public void onStartInit() {
            // Init events reach the listener only when no payment is running.
            if (!isPaymentInProgress())
                handleReaderEvent(PaymentController.ReaderEvent.START_INIT);
        }

        @Override
        public void onStopInit(boolean success) {
            if (!isPaymentInProgress()) {
                handleReaderEvent(success ? PaymentController.ReaderEvent.INIT_SUCCESSFULLY : PaymentController.ReaderEvent.INIT_FAILED);
                // After a successful init with a pending payment or reversal, hands the amount and
                // currency to the reader and asks for a card. A reversal uses its return amount
                // and currency.
                if (success && (mPaymentContext != null || mCancelPaymentContext != null)) {
                    double amount = mPaymentContext == null ? mCancelPaymentContext.getReturnAmount() : mPaymentContext.getAmount();
                    int e = mPaymentContext == null ? mCancelPaymentContext.getCurrency().getE() : mPaymentContext.getCurrency().getE();
                    String currency = String.valueOf(mPaymentContext == null ? mCancelPaymentContext.getCurrency().getCode() : mPaymentContext.getCurrency().getCode());
                    // Only these two handler families take the amount up front; the card request
                    // goes to any handler.
                    if (readerHandler instanceof QPOSHandler) {
                        QPOSHandler qPOSHandler = (QPOSHandler)readerHandler;
                        qPOSHandler.setAmount(amount, currency, e);
                    } else if (readerHandler instanceof AbstractBbposReader) {
                        AbstractBbposReader abstractBbposReader = (AbstractBbposReader)readerHandler;
                        abstractBbposReader.setAmount(amount, currency, e);
                    }
                    readerHandler.requestInsertCard();
                }
            }
        }

        @Override
        public void onWaitingForCard() {
            // READER_EVENT carries a ReaderEvent ordinal in arg1.
            if (!isPaymentInProgress())
                mPaymentHandler.sendMessage(mPaymentHandler.obtainMessage(PaymentHandler.READER_EVENT, PaymentController.ReaderEvent.WAITING_FOR_CARD.ordinal(), 0));
        }

        @Override
        public void onWaitingForCardCanceled() {
            // Ends the reader transaction before reporting the cancel.
            mReaderHelper.readerHandler.finalizeTransaction();
            mPaymentHandler.sendMessage(mPaymentHandler.obtainMessage(PaymentHandler.READER_EVENT, PaymentController.ReaderEvent.PAYMENT_CANCELED.ordinal(), 0));
        }

        @Override
        public void onCardSwiped(String data) {
            // Ignored while a payment is running, so only an idle controller or a worker that
            // cleared the flag gets swipes.
            if (!isPaymentInProgress()) {
                handleReaderEvent(PaymentController.ReaderEvent.SWIPE_CARD);
                // Schedule and reversal workers may be waiting for this swipe; otherwise a new
                // worker starts with the data preset.
                if( isPaymentRegular() ) {
                    if (mPaymentWorker != null) {
                        mPaymentWorker.notifyCardSwiped(data);
                    } else {
                        PaymentWorker worker = new PaymentWorker(mAppContext, mPaymentContext);
                        worker.setInputType(PaymentInputType.SWIPE);
                        worker.notifyCardSwiped(data);
                        worker.start();
                    }
                } else if (isPaymentReverse()) {
                    if (mPaymentWorker != null) {
                        mPaymentWorker.notifyCardSwiped(data);
                    } else {
                        PaymentWorker worker = new PaymentWorker(mAppContext, mCancelPaymentContext);
                        worker.notifyCardSwiped(data);
                        worker.start();
                    }
                } else {
                    // The local variable shadows the field; start() still records this worker in
                    // the field.
                    PaymentWorker mPaymentWorker = new PaymentWorker(mAppContext, mPaymentContext);
                    mPaymentWorker.setInputType(PaymentInputType.SWIPE);
                    mPaymentWorker.setReaderData(data);
                    mPaymentWorker.start();
                }
            }
        }

        @Override
        public void onEMVInserted() {
            if (readerHandler != null) {
                // Only sales accept chip cards.
                if (isPaymentRegular() || isPaymentReverse()) {
                    handleError(PaymentError.EMV_NOT_ALLOWED, null);
                } else if (readerHandler.canDetectChip() && startEMVonInsert) {
                    handleReaderEvent(PaymentController.ReaderEvent.EMV_TRANSACTION_STARTED);
                    PaymentWorker worker = new PaymentWorker(mAppContext, mPaymentContext);
                    worker.setInputType(PaymentInputType.CHIP);
                    worker.start();
                }
            }
        }

        @Override
        public void onNFCDetected() {
            if (readerHandler != null) {
                if (isPaymentRegular() || isPaymentReverse()) {
                    handleError(PaymentError.NFC_NOT_ALLOWED, null);
                } else if (startEMVonInsert) {
                    PaymentWorker worker = new PaymentWorker(mAppContext, mPaymentContext);
                    worker.setInputType(PaymentInputType.NFC);
                    worker.start();
                }
            }
        }

        @Override
        public void onEMVFinished(TransactionResult transactionResult, String data) {
            // Hands the result to the current worker. Otherwise a chip worker is built but not
            // started, so notifyEmvFinished starts a copy of it that finishes at once.
            if (mPaymentWorker != null) {
                mPaymentWorker.notifyEmvFinished(transactionResult, data);
            } else {
                PaymentWorker worker = new PaymentWorker(mAppContext, mPaymentContext);
                worker.setInputType(PaymentInputType.CHIP);
                worker.notifyEmvFinished(transactionResult, data);
            }

        }

        @Override
        public String onProcessOnline(String requestData) {
            // Called on the reader thread, which blocks until the worker stores the answer and
            // notifies lock. A current worker must exist. An interrupt returns null.
            synchronized (lock) {
                synchronized (mPaymentWorker.paymentLock) {
                    mPaymentWorker.setReaderData(requestData);
                    mPaymentWorker.paymentLock.notifyAll();
                    if (mPaymentWorker.inputType == PaymentInputType.NFC)
                        mPaymentWorker.paymentLock.notifyAll();
                }
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return null;
                }
            }
            return processOnlineResult;
        }

        @Override
        public void onPinRequest() {
            // Neither PIN_REQUEST nor PIN_ENTERED carries data.
            if (mPaymentHandler != null)
                mPaymentHandler.sendMessage(mPaymentHandler.obtainMessage(PaymentHandler.PIN_REQUEST));
        }

        @Override
        public void onPinEntered(String result) {
            if (mPaymentHandler != null)
                mPaymentHandler.sendMessage(mPaymentHandler.obtainMessage(PaymentHandler.PIN_ENTERED));
        }

        @Override
        public int onSelectApplication(final List<String> applications) {
            // With more than one application, the listener is asked on a separate thread and this
            // thread waits; with one or none, index 0 is used.
            if (applications.size() > 1) {
                synchronized (selectAppLock) {
                    class ResultWrapper {
                        Integer result = null;
                    }
                    final ResultWrapper resultWrapper = new ResultWrapper();
                    // The helper thread can take selectAppLock because the wait below releases it.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (selectAppLock) {
                                resultWrapper.result = handleSelectApplication(applications);
                                selectAppLock.notifyAll();
                            }
                        }
                    }).start();
                    while (resultWrapper.result == null) {
                        try {
                            selectAppLock.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            // An interrupt ends the wait with -1.
                            resultWrapper.result = -1;
                        }
                    }
                    return resultWrapper.result == null ? -1 : resultWrapper.result;
                }
            } else {
                return 0;
            }
        }

        @Override
        public void onEvent(ReaderListener.ReaderEvent event) {
            // Only BAD_SWIPE and LOW_BATTERY reach the listener; other reader events are not
            // forwarded.
            if (mPaymentHandler != null) {
                if (event == ReaderListener.ReaderEvent.BAD_SWIPE)
                    mPaymentHandler.sendMessage(mPaymentHandler.obtainMessage(PaymentHandler.READER_EVENT, PaymentController.ReaderEvent.BAD_SWIPE.ordinal(), 0));
                else if (event == ReaderListener.ReaderEvent.LOW_BATTERY)
                    mPaymentHandler.sendMessage(mPaymentHandler.obtainMessage(PaymentHandler.READER_EVENT, PaymentController.ReaderEvent.LOW_BATTERY.ordinal(), 0));
            }
        }

        @Override
        public void onBatteryStatus(int percent) {
            // CHARGE_LEVEL carries the battery percent boxed as a Double.
            mPaymentHandler.sendMessage(mPaymentHandler.obtainMessage(PaymentHandler.CHARGE_LEVEL, Double.valueOf(percent)));
        }

        @Override
        public void onPinTimeout() {

        }


        @Override
        public void onPinPadPressed(PinPadKeyCode keyCode) {
            // The cancel key ends the reader transaction; other keys are ignored.
            if (keyCode == PinPadKeyCode.KEY_CANCEL) {
                mReaderHelper.readerHandler.finalizeTransaction();
            }
        }

        public void requestInsertCard() {
            if (readerHandler != null)
                readerHandler.requestInsertCard();
        }

        public void startEMV(double amount, String currency, int e) {
            // Disarmed before the reader starts, so the insert that began this transaction cannot
            // start a second worker.
            startEMVonInsert = false;
            if (readerHandler != null)
                readerHandler.startEMVTransaction(amount, currency, e);
        }

        public void startAutoConfig() {
            if( readerHandler != null)
                readerHandler.startAutoConfig();
        }

        @Override
        public void onAutoConfigFinished(String data, boolean isDefault) {
            // AUTOCONFIG_FINISHED carries the autoconfig result in these three bundle keys. The error
            // path uses the same keys, with success false and a null string.
            Bundle bundle = new Bundle();
            // AutoconfigSuccess is true only on this path.
            bundle.putBoolean(PaymentHandler.AutoconfigSuccess, true);
            bundle.putString(PaymentHandler.AutoconfigString, data);
            bundle.putBoolean(PaymentHandler.AutoconfigDefault, isDefault);

            Message msg = mPaymentHandler.obtainMessage(PaymentHandler.AUTOCONFIG_FINISHED);
            msg.setData(bundle);
            mPaymentHandler.sendMessage(msg);
        }

        @Override
        public void onAutoConfigError() {
            // Same message as success, with AutoconfigSuccess false and no config string.
            Bundle bundle = new Bundle();
            bundle.putBoolean(PaymentHandler.AutoconfigSuccess, false);
            bundle.putString(PaymentHandler.AutoconfigString, null);
            bundle.putBoolean(PaymentHandler.AutoconfigDefault, false);

            Message msg = mPaymentHandler.obtainMessage(PaymentHandler.AUTOCONFIG_FINISHED);
            msg.setData(bundle);
            mPaymentHandler.sendMessage(msg);
        }

        @Override
        public void onAutoConfigProgress(double percent) {
            // AUTOCONFIG_PROGRESS carries autoconfig progress as a Double.
            mPaymentHandler.sendMessage(mPaymentHandler.obtainMessage(PaymentHandler.AUTOCONFIG_PROGRESS, Double.valueOf(percent)));
        }
    }

    // One shared listener on every location provider. It keeps the best recent fix for request
    // data and forgets it after EXPIRATION_TIME.
    @SuppressLint("unused")
    private static class LocationMngr implements LocationListener {
        /**
         * Five minutes in milliseconds: 1000 * 60 * 5 = 300000.
         */
        private static final int EXPIRATION_TIME = 1000 * 60 * 5;

        interface LocationChangedListener {
            void onLocationChanged(Location l);
        }

        /**
         * Snapshot of a fix with its accuracy radius; the accuracy decides whether a later fix
         * replaces it.
         */
        private class Location {
            private double Latitude;

            @SuppressLint("unused")
            public void setLatitude(double latitude) {
                Latitude = latitude;
            }

            public double getLatitude() {
                return Latitude;
            }

            private double Longitude;

            @SuppressLint("unused")
            public void setLongitude(double longitude) {
                Longitude = longitude;
            }

            public double getLongitude() {
                return Longitude;
            }

            private double Accuracy;

            @SuppressLint("unused")
            public void setAccuracy(double accuracy) {
                Accuracy = accuracy;
            }

            public double getAccuracy() {
                return Accuracy;
            }

            public Location(double latitude, double longitude, double accuracy) {
                Latitude = latitude;
                Longitude = longitude;
                Accuracy = accuracy;
            }
        }

        private static LocationMngr instance;
        private LocationManager manager;
        private Location mLocation;
        private Date mLocationUpdated;
        private LocationChangedListener mLocationChangedListener;

        private LocationMngr() {
            // Epoch zero counts as expired, so getCurrentLocation returns null until the first fix
            // arrives.
            mLocationUpdated = new Date(0);
        }

        /**
         * Double-checked creation of the single instance.
         */
        static LocationMngr getInstance() {
            if (instance == null)
                synchronized (LocationMngr.class) {
                    if (instance == null)
                        instance = new LocationMngr();
                }
            return instance;
        }

        // Keeps the first fix and afterwards only more accurate ones, or any once it has expired
        @Override
        public void onLocationChanged(android.location.Location newLocation) {
            if (newLocation == null)
                return;
            if (mLocation != null) {
                // A smaller accuracy value is better. For example, a 50 m fix does not replace a
                // 20 m one until the 20 m fix is older than five minutes.
                if (newLocation.getAccuracy() < mLocation.getAccuracy() || getCurrentLocation() == null) {
                    mLocation = new Location(newLocation.getLatitude(), newLocation.getLongitude(), newLocation.getAccuracy());
                    mLocationUpdated = new Date();
                    if (mLocationChangedListener != null)
                        mLocationChangedListener.onLocationChanged(mLocation);
                }
            } else {
                mLocation = new Location(newLocation.getLatitude(), newLocation.getLongitude(), newLocation.getAccuracy());
                mLocationUpdated = new Date();
                if (mLocationChangedListener != null)
                    mLocationChangedListener.onLocationChanged(mLocation);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        @SuppressWarnings("SameParameterValue")
        @SuppressLint({"MissingPermission", "unused"})
        public void setLocationDelegate(LocationChangedListener delegate) {
            mLocationChangedListener = delegate;
        }

        @SuppressWarnings("ResourceType")
        @SuppressLint({"MissingPermission", "unused"})
        public void start(Context c) {
            // Requests updates from every provider with no minimum time or distance. This overload
            // delivers updates on the calling thread's looper, so it must be called on a thread
            // with a looper.
            manager = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
            List<String> providers = manager.getAllProviders();
            for (String provider : providers) {
                manager.requestLocationUpdates(provider, 0, 0, this);
            }
        }

        @SuppressLint({"MissingPermission", "unused"})
        public void stop() {
            // Safe to call before start; a null manager is skipped.
            if (manager != null)
                manager.removeUpdates(this);
        }

        // A location older than EXPIRATION_TIME counts as unknown
        public Location getCurrentLocation() {
            // For a fix taken at time t, a call at t + 300001 ms returns null.
            if (mLocationUpdated.getTime() + EXPIRATION_TIME < (new Date()).getTime())
                return null;
            else
                return mLocation;
        }
    }
}
