/*
 * Drives a screen that waits for a card read, then forwards the read result to the next step. The
 * runtime type of data picks one of three modes: a point operation for a TransactionRequest, a
 * point exchange for a DefaultRequest, or a plain payment otherwise. onCreateView binds the views,
 * registers for reader callbacks and calls updateView. updateView sets the labels and then either
 * starts the wait or connects the reader; a successful connect starts the wait from notifySuccess.
 * Reader results fill in data and are posted on ActivityEventBus as numbered events: 1 from back,
 * 2 after a failed read, 3 from the back button, and 4 to move on.
 */
package com.lantatra.ncccmpos;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.worker.DeviceDiscovery;
import app.worker.DeviceInfo;
import app.worker.DeviceManager;
import app.worker.PacketCallback;

import com.lantatra.ncccmpos.LabelMap.CardChannel;
import com.lantatra.ncccmpos.LabelMap.PaymentAction;
import com.lantatra.ncccmpos.PrefStore.PrefKey;
import com.lantatra.ncccmpos.model.DefaultRequest;
import com.lantatra.ncccmpos.model.PaymentInput;
import com.lantatra.ncccmpos.model.PaymentInput.CardType;
import com.lantatra.ncccmpos.model.TransactionRequest;
import com.lantatra.ncccmpos.model.TransactionRequest.PaymentType;
import com.lantatra.ncccmpos.model.TransactionRequest.PointOperation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Shares data with background threads. waitCardTask and continuePayment write to it off the UI
 * thread, and the reader callbacks fill it in.
 */
public class PaymentWaitFragment extends BaseFragment<PaymentInput> implements View.OnClickListener, PacketCallback {

	private View rootView = null;
	
	/**
	 * True only when data is a TransactionRequest. It selects the point-operation branches in
	 * updateView, notifySuccess and waitCardTask.
	 */
	private boolean isHappyGo;
	/**
	 * Assigned only together with isHappyGo and null otherwise, so every read of it sits behind an
	 * isHappyGo check or a HappyGo action.
	 */
	private TransactionRequest paymentInfo;
	
	/**
	 * True when data is a DefaultRequest. The read then skips card parsing in navigateNext and
	 * triggers a ReadCard instead of a sale.
	 */
	private boolean isPointExchange;

	// views
	private EditText pointEdit;
	private EditText moneyEdit;
	private View moneyLayout;
	private View pointLayout;
	
	private View cardImagesLayout;
	private View ntLabel;
	
	private TextView waitText;
	private TextView titleText;

	/**
	 * TransactionRequest is tested first, so the two mode flags are never both set. Branches that
	 * call navigateNext and return never touch the reader.
	 */
	private void updateView() {
		if (data instanceof TransactionRequest) {
			paymentInfo = (TransactionRequest) data;
			isHappyGo = true;
		}else if (data instanceof DefaultRequest) {
			isPointExchange = true;
		}
		Helper.logDebug("isHappyGo = " + isHappyGo);
		Helper.logDebug("APIsProcess.isAPIsRequestHG() = " + LaunchRouter.isPointAction());
		Helper.logDebug("Utils.isHasHgCardNum() = " + Helper.hasHgCardNumExtra());
		if (isHappyGo) {
			PointOperation happyGoType = paymentInfo.pointOperation;
			PaymentType paymentType = paymentInfo.paymentType;
			// For these payment types with no card number supplied, continuePayment runs in the
			// background at the same time as the rest of this method, which still goes on to start
			// a new read.
			if ((paymentType == PaymentType.GeneralCard || paymentType == PaymentType.Hgi || paymentType == PaymentType.UnionPay) && !Helper.hasHgCardNumExtra()) {
				continuePayment();
			}
			
			// When the app was launched for a point action with a card number already supplied, no
			// read is needed. The request is forwarded at once, using whatever emvData already
			// holds.
			if (happyGoType == PointOperation.ReturnBack || happyGoType == PointOperation.CutBack || happyGoType == PointOperation.PointChange) {
				if (LaunchRouter.isPointAction() && Helper.hasHgCardNumExtra()) {
					navigateNext();
					return;
				}else {
					if (happyGoType == PointOperation.ReturnBack || happyGoType == PointOperation.CutBack) {
						waitText.setText("請刷卡");
					}else {
						waitText.setText("請刷卡或插卡");
					}
					Helper.showCardLogos(rootView, data, false, true);
					titleText.setText(paymentInfo.requestCode);
					pointLayout.setVisibility(View.VISIBLE);
					pointEdit.setText(data.point);
					moneyLayout.setVisibility(View.GONE);
				}
			}else if (happyGoType == PointOperation.AddBuy) {
				// For AddBuy only GeneralCard and UnionPay show the plain payment labels. Every
				// other payment type falls to default and behaves like the point operations above.
				switch (paymentInfo.paymentType) {
					case GeneralCard:
						pointLayout.setVisibility(View.GONE);
						Helper.showCardLogos(rootView, data, false, false);
						titleText.setText(LabelMap.payTypeNames.get(data.paymentType));
						break;
						
					case UnionPay:
						pointLayout.setVisibility(View.GONE);
						Helper.showCardLogos(rootView, data, true, false);
						titleText.setText(LabelMap.payTypeNames.get(PaymentInput.PaymentType.UNION));
						break;
						
					default:
						if (LaunchRouter.isPointAction() && Helper.hasHgCardNumExtra()) {
							navigateNext();
							return;
						}else {
							waitText.setText("請刷卡或插卡");
							Helper.showCardLogos(rootView, data, false, true);
							titleText.setText(paymentInfo.requestCode);
							pointLayout.setVisibility(View.VISIBLE);
							pointEdit.setText(data.point);
						}
						break;
				}
			}else if (happyGoType == PointOperation.BounsPoints || happyGoType == PointOperation.PointCut) {
				// Same split as AddBuy, except that the GeneralCard case leaves pointLayout
				// visible as set in onCreateView.
				switch (paymentInfo.paymentType) {
					case GeneralCard:
						Helper.showCardLogos(rootView, data, false, false);
						titleText.setText(LabelMap.payTypeNames.get(data.paymentType));
						break;
						
					case UnionPay:
						pointLayout.setVisibility(View.GONE);
						Helper.showCardLogos(rootView, data, true, false);
						titleText.setText(LabelMap.payTypeNames.get(PaymentInput.PaymentType.UNION));
						break;
						
					default:
						if (LaunchRouter.isPointAction() && Helper.hasHgCardNumExtra()) {
							navigateNext();
							return;
						}else {
							waitText.setText("請刷卡或插卡");
							Helper.showCardLogos(rootView, data, false, true);
							titleText.setText(paymentInfo.requestCode);
						}
						break;
				}
			}else if (happyGoType == PointOperation.PointQuery) {
				if (Helper.hasHgCardNumExtra()) {
					navigateNext();
					return;
				}else {
					moneyLayout.setVisibility(View.GONE);
					Helper.showCardLogos(rootView, data, false, true);
					waitText.setText("請刷卡或插卡");
				}
			}
		}else if (isPointExchange) {
			ntLabel.setVisibility(View.GONE);
			cardImagesLayout.setVisibility(View.GONE);
			moneyEdit.setVisibility(View.GONE);
			titleText.setText("優惠兌換");
		}else {
			Helper.showCardLogos(rootView, data, false, false);
			String title = LabelMap.payTypeNames.get(data.paymentType);
			titleText.setText(title);
		}
		// Runs for every flow that did not return early, so the money field always reflects
		// data.amount, even where the layout is hidden.
		moneyEdit.setText(data.amount);
		
		// When the reader is not connected yet, connectDevice tags the connect with ConnectDevice.
		// notifySuccess then starts the wait once that connect succeeds.
		if (DeviceManager.getExisting().isConnected()) {
			Helper.logDebug("waitCard");
			startWaitingCard();
		} else {
			Helper.logDebug("connectDevice");
			connectDevice();
		}
	}

	/**
	 * In API mode the reader gets a queued CancelPayment and the activity finishes with result 0
	 * and a msg entry. Otherwise the dialog is closed and event 2 is posted.
	 */
	private void onReadFailed() {
		Helper.logDebug("isAPIsRequest");
		if (Helper.isApiMode()) {
			DeviceManager.getExisting().queueGetDevices(PaymentAction.CancelPayment.ordinal());
			
			List<String[]> r = new ArrayList<String[]>();
			r.add(new String[] { "msg", "刷卡失敗" });
			Helper.finishWithResult(getActivity(), 0, r);
		}else {
			Helper.dismissDialog();
			ActivityEventBus.getInstance().notifyListeners(screenId, PaymentWaitFragment.class, 2, data);
		}
	}

	/**
	 * Derives expiry, card number and brand from data.emvData, so data.emvData and data.cardType must be
	 * set first. The point exchange flow skips this and forwards data unchanged as event 4.
	 */
	private void navigateNext() {
		Helper.logDebug("setPass.mInput.emv = " + data.emvData);
		if (!isPointExchange) {
			data.validDate = Helper.extractValidDate(data.emvData);
			Helper.logDebug("mInput.validDate = " + data.validDate);
			data.cardNo = Helper.extractCardNo(data.emvData, new CardType[] { data.cardType });
			data.cardTypeString = Helper.getCardBrand(data.cardType, data.cardNo);
		}
		Helper.dismissDialog();
		ActivityEventBus.getInstance().notifyListeners(screenId, PaymentWaitFragment.class, 4, data);
	}

	/**
	 * Runs on its own thread, so it does not block the caller. The channel comes from
	 * data.cardCode: 51 reads the card type code, 52 is chip, 53 is strip, 54 is wave, and any
	 * other code leaves it null.
	 */
	protected void continuePayment() {
		Helper.logDebug("cuntinuePayment");
		new Thread(new Runnable() {
			@Override
			public void run() {
				Helper.logDebug("mInput.EMVTagData = " + data.emvData);

				CardChannel cardChannel = null;
				if (data.cardCode == 51) {
					try {
						String cardTypeCode = Helper.extractCardTypeCode(data.emvData);
						// The second character of the card type code decides the channel. For
						// example "05…" gives "5", so CHIP; "07…" gives WAVE. If extraction
						// throws, the channel stays null.
						if (cardTypeCode.substring(1, 2).equals("5")) {
							cardChannel = CardChannel.CHIP;
						} else {
							cardChannel = CardChannel.WAVE;
						}
					} catch (Exception e) {
						Helper.logDebug(e);
					}
				} else if (data.cardCode == 52) {
					cardChannel = CardChannel.CHIP;
				} else if (data.cardCode == 53) {
					cardChannel = CardChannel.STRIP;
				} else if (data.cardCode == 54) {
					cardChannel = CardChannel.WAVE;
				}
				try {
					// Only a chip read with non-blank EMV data sends that data back as bytes. A
					// null or other channel goes to sendPayload with a null payload.
					if (cardChannel == CardChannel.CHIP && Helper.isNotBlank(data.emvData)) {
						Helper.logDebug("sendCommand emv = " + data.emvData);
						DeviceManager.getExisting().sendCommand(Helper.hexToBytes(data.emvData),
						PaymentAction.ContinuePayment.ordinal());
					} else {
						Helper.logDebug("continuePayment emv = " + data.emvData);
						DeviceManager.getExisting().sendPayload(null, true, PaymentAction.ContinuePayment.ordinal());
					}
				} catch (Exception e) {
					Helper.logDebug(e);
					// The click handler posts event 2 under PaymentDetailFragment.class, not this
					// class.
					Helper.showMessageDialog("刷卡機驗證失敗", new View.OnClickListener() {
						public void onClick(View arg0) {
							Helper.dismissDialog();
							ActivityEventBus.getInstance().notifyListeners(screenId, PaymentDetailFragment.class, 2, data);
						}
					});
				}
			}
		}).start();
	}

	@Override
	public void notifySuccess(int action, String returnCode, HashMap<String, String> extraData) {
		try {
			Helper.logDebug("status = " + action);
			if (action == PaymentAction.ConnectDevice.ordinal()) {
				Helper.logDebug("111111111111");
				startWaitingCard();
			} else if (action == PaymentAction.TriggerPayment.ordinal() || action == PaymentAction.Barcode.ordinal() || action == PaymentAction.HappyGo.ordinal()) {
				Helper.logDebug(returnCode, "card type Code = " + extraData.get("Code"), extraData);
				// A missing or non-numeric Code throws NumberFormatException, which the catch
				// below turns into the failed-read dialog.
				data.cardCode = Integer.parseInt(extraData.get("Code"));
				String emv = extraData.get("src");	
				if (isHappyGo) {
					// Keeps the previous EMV value in fegEmvTagData before the new read replaces it.
					data.fegEmvTagData = data.emvData;
					data.emvData = emv;
					Helper.logDebug("mInput.triggerEmv = " + data.fegEmvTagData);
					Helper.logDebug("mInput.emv = " + data.emvData);
				}else {
					data.emvData = emv;
				}
				
				// Takes characters 4 and 5 of the raw read, e.g. "ABCD51EF…" gives "51". A string
				// shorter than six characters throws and is handled by the catch.
				String checkSmartPayString = emv.substring(4, 6);
				Helper.logDebug("emv.substring(4, 6) = " + checkSmartPayString);
				// Barcode reads and point reads for Cash or GiftCertificate are forwarded before
				// any status or card-type check.
				if (action == PaymentAction.Barcode.ordinal()) {
					navigateNext();
					return;
				}else if (action == PaymentAction.HappyGo.ordinal() && (paymentInfo.paymentType == PaymentType.Cash || paymentInfo.paymentType == PaymentType.GiftCertificate)) {
					navigateNext();
					return;
				}
				Helper.logDebug("checkSmartPayString = " + checkSmartPayString);
				if (checkSmartPayString.equals(LabelMap.READ_ERROR_CODE) || checkSmartPayString.equals(LabelMap.READ_FAIL_CODE)) {
                    Helper.showMessageDialog("刷卡失敗", new View.OnClickListener() {
                          public void onClick(View arg0) {
                            onReadFailed();
                          }
                        });
					return;
				}
				// Status "51" marks a smart-pay card. The branch below keeps that type and does
				// not reclassify it by brand.
				if (checkSmartPayString.equals("51")) {
					data.cardType = CardType.SMART_PAY;
				}

				String cardTypeString = Helper.getCardBrand(data.cardType, Helper.maskCardNo(emv, new CardType[0]));
				Helper.logDebug("mInput.paymentType = " + data.paymentType);
				Helper.logDebug("cardTypeString = " + cardTypeString);
				// Outside UnionPay payments the brand decides the card type: "UnionPay" gives
				// UNION and anything else gives GENERAL, unless the card is smart-pay. A UnionPay
				// payment always forces UNION.
				if (data.paymentType != PaymentInput.PaymentType.UNION) {
					if(data.cardType != CardType.SMART_PAY){
						Helper.logDebug("cardTypeString = " + cardTypeString);
						if(cardTypeString.equals("UnionPay")){
							Helper.maskCardNo(emv, new CardType[0]);
							data.cardType = CardType.UNION;
						}else{
							Helper.logDebug("mInput.cardType = CardType.GENERAL;");
							data.cardType = CardType.GENERAL;
						}
					}
					navigateNext();
				}else 
				if (data.paymentType == PaymentInput.PaymentType.UNION) {
					Helper.logDebug("mInput.paymentType = " + data.paymentType + ", mInput.cardType  = " + data.cardType);
					data.cardType = CardType.UNION;
					navigateNext();
				}
			} else if (action == PaymentAction.ContinuePayment.ordinal()) {
				Helper.logDebug("222222222222");
				Helper.logDebug("emv = " + extraData.get("src"));
			} else {
				Helper.logDebug("else = " + action);
			}
		} catch (Exception e) {
			Helper.logDebug("333333333333");
			Helper.logDebug(e);
            Helper.showMessageDialog("刷卡失敗", new View.OnClickListener() {
                  public void onClick(View arg0) {
                    onReadFailed();
                  }
                });
		}
		Helper.logDebug("finish = " + action);
	}

	/**
	 * Returns at once if the reader is already connected. The stored address is looked up through
	 * DeviceDiscovery, and the connect is tagged ConnectDevice so its callback can be matched.
	 */
	private void connectDevice() {
		if (DeviceManager.getExisting().isConnected()) {
			return;
		}
		String deviceAddress = PrefStore.getPref(PrefKey.Address, "");
		
		DeviceInfo device = DeviceDiscovery.findByAddress(deviceAddress);
		Helper.logDebug("connect to:" + device.getAddress(), deviceAddress);
		DeviceManager.getExisting().connect(getActivity(), device, PaymentAction.ConnectDevice.ordinal());
	}
	
	/**
	 * Keeps the thread in worker. waitCardTask checks its own interrupt flag after runSyncTask and
	 * stops before triggering the reader if the flag is set.
	 */
	private void startWaitingCard() {
        Helper.logDebug("waitCard");
        worker = new Thread(waitCardTask);
        worker.start();
    }
	
	private Runnable waitCardTask = new Runnable() {
		@Override
		public void run() {
			String terminalId = PrefStore.getPref(PrefKey.TerminalId, "");
			String mccCode = PrefStore.getPref(PrefKey.SPMertMCCCode, "");
			Helper.logDebug("SPMertMCCCode", mccCode);
			Helper.logDebug("terminalId", terminalId);
			// The same timestamp goes into transactionDateTime and into triggerPayment, so the
			// stored time matches the one sent to the reader.
			long currentTime = System.currentTimeMillis();
			data.transactionDateTime = Helper.formatLongDate(currentTime);
			if (isHappyGo && (paymentInfo.paymentType == PaymentType.GeneralCard || paymentInfo.paymentType == PaymentType.UnionPay)) {
			}
			String invokeMethod = "updateEncryption";
			Helper.logDebug(invokeMethod + ".st");
			// If runSyncTask returns false, the task ends without triggering the reader.
			boolean needSerive = runSyncTask();
			if (needSerive) {
				Helper.logDebug(invokeMethod + ".end");
			} else {
				return;
			}
			if (Thread.currentThread().isInterrupted()) {
				return;
			}
			Helper.dismissDialog();

			Helper.logDebug("mInput.money = " + data.amount);
			PaymentAction pa;
			DeviceManager.PaymentType newPaymentType;
			int money;
			boolean cardSupported;
			
			// Maps the mode to a reader payment type, an amount and the action ordinal the
			// callback will carry. For point operations the point field is the amount, e.g.
			// "1,200" becomes 1200.
			if (isHappyGo) {
				PointOperation happyGoType = paymentInfo.pointOperation;
				Helper.logDebug("happyGoType = " + happyGoType);
				pa = PaymentAction.HappyGo;
				if (happyGoType == PointOperation.ReturnBack || happyGoType == PointOperation.CutBack) {
					// parseInt throws on a blank or non-numeric field. Nothing in this run method
					// catches it, so the reader is not triggered.
					money = Integer.parseInt(data.point.replaceAll(",", ""));
					newPaymentType = DeviceManager.PaymentType.HappyGoInfo;
				}
				else if (happyGoType == PointOperation.PointChange) {
					money = Integer.parseInt(data.point.replaceAll(",", ""));
					newPaymentType = DeviceManager.PaymentType.HappyGo;
				}
				else if (happyGoType == PointOperation.PointQuery) {
					money = 0;
					newPaymentType = DeviceManager.PaymentType.HappyGo;
				}
				else {
					// AddBuy and BounsPoints charge data.amount. GeneralCard and UnionPay switch
					// the action to TriggerPayment, Hgi returns without triggering, and other
					// types keep HappyGo.
					switch (paymentInfo.paymentType) {
						case GeneralCard:
							if (data.paymentType == PaymentInput.PaymentType.INSTALLMENT || data.paymentType == PaymentInput.PaymentType.BONUS) {
								// The label change is posted with runOnUiThread because this code
								// runs on the worker thread.
								getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                	  titleText.setText(LabelMap.payTypeNames.get(data.paymentType));
                  					  waitText.setText("請刷卡或插卡");
                                    }
                                  });
								money = Integer.parseInt(data.amount.replaceAll(",", ""));
								// Installment and bonus sales use SaleNoNFC, while other
								// general-card sales use Sale.
								newPaymentType = DeviceManager.PaymentType.SaleNoNFC;
							} else {
								money = Integer.parseInt(data.amount.replaceAll(",", ""));
								newPaymentType = DeviceManager.PaymentType.Sale;
							}
							pa = PaymentAction.TriggerPayment;
							break;
						case UnionPay:
							money = Integer.parseInt(data.amount.replaceAll(",", ""));
							newPaymentType = DeviceManager.PaymentType.Cup;
							pa = PaymentAction.TriggerPayment;
							break;
						case Hgi:
							return;
						default:
							money = Integer.parseInt(data.amount.replaceAll(",", ""));
							newPaymentType = DeviceManager.PaymentType.HappyGo;
							break;
					}
				}
				cardSupported = Helper.isCardSupported();
			} 
			else if (isPointExchange) {
				money = 0;
				newPaymentType = DeviceManager.PaymentType.ReadCard;
				pa = PaymentAction.Barcode;
				cardSupported = data.cardType == CardType.SMART_PAY;
			}
			else {
				if (data.paymentType == PaymentInput.PaymentType.UNION) {
					money = Integer.parseInt(data.amount.replaceAll(",", ""));
					newPaymentType = DeviceManager.PaymentType.Cup;
				}
				else {
					Helper.logDebug("mInput.cardType = " + data.cardType);
					Helper.logDebug("getSupportCard() = " + AppMain.supCardType);
					money = Integer.parseInt(data.amount.replaceAll(",", ""));
					newPaymentType = DeviceManager.PaymentType.Sale;
				}
				pa = PaymentAction.TriggerPayment;
				cardSupported = Helper.isCardSupported();
			}
			boolean showLoadingDialog = false;
			DeviceManager.getExisting().triggerPayment(money, showLoadingDialog, newPaymentType, currentTime, mccCode, terminalId,
			pa.ordinal(), cardSupported);
		}
	};
	
	/**
	 * The title is first set from data.paymentType, and updateView may replace it. The listener is
	 * added before updateView so the callbacks from the connect or trigger it starts reach this
	 * fragment.
	 */
	@Override
  	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle onSavedInstanceState) {
		Helper.logDebug("onCreateView");
		super.onCreateView(inflater, container, onSavedInstanceState);
		rootView = inflater.inflate(R.layout.payment_wait_card, container, false);

        rootView.findViewById(R.id.img_back).setOnClickListener(this);
        
		pointLayout = rootView.findViewById(R.id.lay_pay_point);
		pointLayout.setVisibility(View.GONE);
		pointEdit = (EditText) rootView.findViewById(R.id.edit_pay_point);
		// Both fields get thousands separators, which is why amounts and points have commas
		// stripped before parsing.
		Helper.addThousandsSeparator(pointEdit);
		Helper.disableTextSelectionMenu(pointEdit);
		pointEdit.setLongClickable(false);
		moneyEdit = (EditText) rootView.findViewById(R.id.edit_pay_money);
		Helper.addThousandsSeparator(moneyEdit);
		Helper.disableTextSelectionMenu(moneyEdit);
		moneyEdit.setLongClickable(false);
		moneyLayout = rootView.findViewById(R.id.lay_money);
		cardImagesLayout = rootView.findViewById(R.id.lay_card_images);
		ntLabel = rootView.findViewById(R.id.txt_nt);

		titleText = (TextView) rootView.findViewById(R.id.txt_title);
		titleText.setText(LabelMap.payTypeNames.get(data.paymentType));

		waitText = (TextView) rootView.findViewById(R.id.txt_payment_wait);
		
		// Registers for reader callbacks; removed in onDestroyView.
		DeviceManager.getExisting().addListener(this);

		Helper.logDebug("....initData");
		updateView();
		return rootView;
  	}

	@Override
  	public void onDestroyView() {
		super.onDestroyView();
		DeviceManager.getExisting().removeListener(this);
  	}
  
	@Override
  	public void notifyFailure(int status, String returnCode, HashMap<String, String> extraData) {
		Helper.logDebug("status = " + status, "returnCode = " + returnCode);
			if (status == PaymentAction.ConnectDevice.ordinal()) {
				Helper.logDebug("isAPIsRequest");
				if (Helper.isApiMode()) {
					List<String[]> r = new ArrayList<String[]>();
					r.add(new String[] { "msg", "請檢查讀卡機" });
					Helper.finishWithResult(getActivity(), 0, r);
				}
			}
			if (!Helper.isApiMode()) {
				Helper.showMessageDialog("刷卡失敗", new View.OnClickListener() {
						public void onClick(View arg0) {
							onReadFailed();
						}
					});
			}
	}
  
	@Override
	public void notifyReply(int status, HashMap<String, String> extraData) {
		Helper.logDebug("status = " + status);
	}
  
	@Override
  	public void goBack() {
  		Helper.logDebug("onBackPressed");
		ActivityEventBus.getInstance().notifyListeners(screenId, PaymentWaitFragment.class, 1, data);
	}
  
	@Override
  	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
			case R.id.img_back:
				// The back button queues CancelPayment on the reader first, then either finishes
				// the activity in API mode or posts event 3.
				DeviceManager.getExisting().queueGetDevices(PaymentAction.CancelPayment.ordinal());
				Helper.logDebug("isAPIsRequest");
				if (Helper.isApiMode()) {
					List<String[]> r = new ArrayList<String[]>();
					r.add(new String[]{"msg", "使用者取消交易"});
					Helper.finishWithResult(getActivity(), 0, r);
				}else {
					ActivityEventBus.getInstance().notifyListeners(screenId, PaymentWaitFragment.class, 3, data);
				}
			break;
			default:
				break;
		}
	}
}
