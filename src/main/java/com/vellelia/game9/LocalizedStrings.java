/*
 * Keeps every on-screen text of the game in one static two-row table. loadStrings fills the table
 * and get reads from it. get picks the row from Settings.mui on every call, so changing that value
 * switches language without reloading. Many entries are format patterns with %d or %s for the
 * caller to fill, and %% stands for a literal percent sign. The rating prompt is the one text that
 * is chosen per platform, and that choice is made while loading.
 */
package com.vellelia.game9;

public class LocalizedStrings {
	/**
	 * Indexed as [language row][string id]. Stays null until loadStrings runs, so get before
	 * that throws a NullPointerException.
	 */
	private static String[][] strings = null;
	
	/**
	 * Each call allocates fresh rows and reassigns every slot, so calling it again rebuilds the
	 * table and runs the platform check again.
	 */
	public static void loadStrings()
	{
		// Two language rows: row 0 English, row 1 Russian. Each row must have the same length and
		// the same meaning per id, because get picks the row at call time.
		strings = new String[2][];
		// Length 63 covers ids 0..62. A new id needs both rows enlarged and filled; an unfilled
		// slot makes get return null.
		strings[0] = new String[63];
		// Ids are fixed by position, and get is called by number, so moving a text to another slot
		// changes what every caller of that id shows; \n breaks the text into screen lines.
		strings[0][0] = "TOUCH SCREEN AND HOLD TO JUMP\nAND FLY UP.\nRELEASE TO STOP FLY.\nGET TO THE TOP OF THE TOWER.";
		strings[0][1] = "TAP TO START";
		strings[0][2] = "TAP TO REVIVE\n(Premium User)";
		strings[0][3] = "TAP TO REVIVE\n(Your Daily Play Reward)";
		strings[0][4] = "TAP TO REVIVE\n(The First Day Run Reward)";
		strings[0][5] = "Play the game every day to get\nOne Free Revive per Level";		
		strings[0][6] = "SECOND CHANCE?\n(FOR WATCH)\n";
		strings[0][7] = "TAP TO RESTART";
		// A %d pattern: filled with 3 it reads LEVEL 3 PASSED.
		strings[0][8] = "LEVEL %d PASSED";
		strings[0][9] = "YOUR PREVIOUS BEST : ";
		strings[0][10] = "YOUR NEW RECORD : ";
		// Ids 11 to 14 take %s rather than %d, so the record arrives as ready-made text; the
		// period suffixes are repeated on their own as ids 51 to 54.
		strings[0][11] = "WORLDWIDE RECORD : %s\n(TODAY)";
		strings[0][12] = "WORLDWIDE RECORD : %s\n(THIS WEEK)";
		strings[0][13] = "WORLDWIDE RECORD : %s\n(THIS MONTH)";
		strings[0][14] = "WORLDWIDE RECORD : %s\n(ALL-TIME)";
		strings[0][15] = "Privacy Policy";
		strings[0][16] = "INFO";
		strings[0][17] = "Design and programming by :\nJohn \"Falcon\" Doe.\n\nPowered by: libGDX\n\nFalcon Works is a small\none man company founded and run\nby John \"Falcon\" Doe.";
		strings[0][18] = "(Tap to continue)";
		strings[0][19] = "PREMIUM";
		strings[0][20] = "Buy PREMIUM to remove\nall banner ads and interstitial ads.\n\nRewarded ads to second chance revive\nstill stay, but You get\nONE ADDITIONAL EXTRA REVIVE\nper every level for FREE!";
		strings[0][21] = "BUY NOW";
		strings[0][22] = "Maybe later";
		strings[0][23] = "I just released a NEW fun game!\nWant to know more?";
		strings[0][24] = "We have another fun game\nWant to know more?";
		strings[0][25] = "Yes, let's try it";
		strings[0][26] = "Do You like\nthis game?";
		strings[0][27] = "Yes, I Like It";
		strings[0][28] = "Don't Like";
		strings[0][29] = "Rate It";
		// The rating text names the store, so it is picked once at load time; a later change in
		// Game9.isIos takes effect only after loadStrings runs again.
		if (!Game9.isIos())
			strings[0][30] = "If you like the game, please\ntake a moment\nto rate it in Google Play.\n\nYour  [#FFFF00]'5 Stars'[] and good review\nwill really help me.\nThank You!";
		else
			strings[0][30] = "If you like the game, please\ntake a moment\nto rate it in AppStore.\n\nYour  [#FFFF00]'5 Stars'[] and good review\nwill really help me.\nThank You!";
		strings[0][31] = "To place your Best Scores in\nWorldwide High Scores Table\nand show it to all other players\nyou have to\nsign-in to Google Play Games\n";
		strings[0][32] = "Sign-in to Google Play Games";
		// %% escapes the percent sign: formatted with 40 this gives 40% COMPLETED.
		strings[0][33] = "%d%% COMPLETED";
		strings[0][34] = "SKINS";
		strings[0][35] = "BACK";
		strings[0][36] = "OK";
		strings[0][37] = "Play The Game\n%d days";
		strings[0][38] = "Play The Game\n%d days a row";
		// Ids 43 and 44 are set out of order here and match 37 and 38 word for word in this row;
		// only the Russian row gives them a different ending for days.
		strings[0][43] = "Play The Game\n%d days";
		strings[0][44] = "Play The Game\n%d days a row";
		strings[0][39] = "Pass %d levels";
		strings[0][40] = "Play %d games";
		strings[0][41] = "Score %d points";
		strings[0][42] = "Complete %d levels a row";
		strings[0][45] = "Loading...";
		strings[0][46] = "Special Offer! Regular Price : ";
		strings[0][47] = "GET IT RIGHT NOW (%s)";
		strings[0][48] = "Your daily rank";
		strings[0][49] = "Rank";
		strings[0][50] = "TOP10";
		strings[0][51] = "(TODAY)";
		strings[0][52] = "(THIS WEEK)";
		strings[0][53] = "(THIS MONTH)";
		strings[0][54] = "(ALL-TIME)";
		strings[0][55] = "Rank in the Top3 at the end of the day and get Reward!";
		strings[0][56] = "Rank#";
		strings[0][57] = "Player";
		strings[0][58] = "Scores";
		strings[0][59] = "Change Your Name";
		strings[0][60] = "Enter Your Name";
		strings[0][61] = "More Games by Falcon Works";
		// The highest id, 62, is the last slot a 63-long row can hold.
		strings[0][62] = "TAP TO REVIVE\n(Special Gift)";
		
		// Row 1 mirrors row 0 id for id and keeps each id's format specifiers; id 33 moves %d%% to
		// the end, which changes the word order but not the argument.
		strings[1] = new String[63];
		strings[1][0] = "КОСНИСЬ ЭКРАНА И НЕ ОТПУСКАЙ ДЛЯ\nПРЫЖКА И ПОЛЕТА ВВЕРХ.\nОТПУСТИ ДЛЯ ПРЕКРАЩЕНИЯ ПОЛЕТА.\nДОБЕРИСЬ ДО ВЕРШИНЫ БАШНИ.";
		strings[1][1] = "НАЖМИ ДЛЯ НАЧАЛА ИГРЫ";
		strings[1][2] = "ЕЩЕ ОДНА ПОПЫТКА\n(ЗА ПРЕМИУМ)";
		strings[1][3] = "ЕЩЕ ОДНА ПОПЫТКА\n(ЗА ИГРУ КАЖДЫЙ ДЕНЬ)";
		strings[1][4] = "ЕЩЕ ОДНА ПОПЫТКА\n(ПРИЗ ПЕРВОГО ДНЯ)";
		strings[1][5] = "Играй каждый день и получишь награду\nБесплатную попытку на каждый уровень!";
		strings[1][6] = "ВТОРОЙ ШАНС?\n(ЗА ПРОСМОТР)\n";
		strings[1][7] = "НАЖМИ ДЛЯ РЕСТАРТА";
		strings[1][8] = "УРОВЕНЬ %d ПРОЙДЕН";
		strings[1][9] = "ТВОЙ ПОСЛЕДНИЙ РЕКОРД : ";
		strings[1][10] = "ТВОЙ НОВЫЙ РЕКОРД : ";
		strings[1][11] = "МИРОВОЙ РЕКОРД : %s\n(за сегодня)";
		strings[1][12] = "МИРОВОЙ РЕКОРД : %s\n(за неделю)";
		strings[1][13] = "МИРОВОЙ РЕКОРД : %s\n(за месяц)";
		strings[1][14] = "МИРОВОЙ РЕКОРД : %s\n(за все время)";
		strings[1][15] = "Политика Конфиденциальности";
		strings[1][16] = "ИНФО";		
		strings[1][17] = "Дизайн и программирование :\n John \"Falcon\" Doe.\n\nС применением: libGDX\n\nFalcon Works это торговая марка,\nпод которой я -\nJohn \"Falcon\" Doe\nвыпускаю свои игры.";
		strings[1][18] = "(Коснись экрана для продолжения)";
		strings[1][19] = "ПРЕМИУМ";
		strings[1][20] = "Купи ПРЕМИУМ, чтобы убрать\nбаннеры и межстраничную\nполноэкранную рекламу.\n\nРеклама для получения второго шанса\nостанется, но Вы получите\n ОДНУ ДОПОЛНИТЕЛЬНУЮ, БЕСПЛАТНУЮ\nвозможность возобновить игру\nна каждом уровне.";
		strings[1][21] = "КУПИТЬ СЕЙЧАС";
		strings[1][22] = "Может в другой раз";
		strings[1][23] = "Я выпустил Новую Игру!\nХочешь её попробовать?";
		strings[1][24] = "Вот еще одна моя игра.\nХочешь её попробовать?";
		strings[1][25] = "Да, давай посмотрим";
		strings[1][26] = "Вам нравится\nэта Игра?";
		strings[1][27] = "Да, нравится";
		strings[1][28] = "Нет";
		strings[1][29] = "Оценить Сейчас";
		// The same platform branch as in row 0, so both languages name the same store.
		if (!Game9.isIos())
			strings[1][30] = "Если игра вам нравится,\nто, пожалуйста,\nнайдите пару секунд,\nчтобы оценить ее\nв Google Play Маркете.\n\nВаши  [#FFFF00]'5 Звезд'[] и хороший отзыв\nочень помогут мне.\nСпасибо!";
		else
			strings[1][30] = "Если игра вам нравится,\nто, пожалуйста,\nнайдите пару секунд,\nчтобы оценить ее\nв AppStore.\n\nВаши  [#FFFF00]'5 Звезд'[] и хороший отзыв\nочень помогут мне.\nСпасибо!";
		strings[1][31] = "Для записи своих результатов в\nГлобальную Таблицу Рекордов\nнеобходимо войти\nв Google Play Games";
		strings[1][32] = "Войти в Google Play Games";
		strings[1][33] = "ПРОЙДЕНО %d%%";
		strings[1][34] = "СКИНЫ";
		strings[1][35] = "Назад";
		strings[1][36] = "Ok";
		strings[1][37] = "Играй в эту Игру\n%d дней";
		strings[1][38] = "Играй в эту Игру\n%d дней подряд";
		strings[1][43] = "Играй в эту Игру\n%d дня";
		strings[1][44] = "Играй в эту Игру\n%d дня подряд";
		strings[1][39] = "Пройди %d уровней";
		strings[1][40] = "Играй в игру %d раз";
		strings[1][41] = "Набери %d очков";
		strings[1][42] = "Пройди %d уровней подряд\nбез неудач";
		strings[1][45] = "Загрузка...";
		strings[1][46] = "Скидка!!! Обычная цена : ";
		strings[1][47] = "ХОЧУ СЕЙЧАС (%s)";
		strings[1][48] = "Ваш ежедневный ранг";
		strings[1][49] = "Ранг";
		strings[1][50] = "Топ10";
		strings[1][51] = "(за сегодня)";
		strings[1][52] = "(за неделю)";
		strings[1][53] = "(за месяц)";
		strings[1][54] = "(за все время)";
		strings[1][55] = "Попади в Топ3 по итогам суток и получи Бонус!";
		strings[1][56] = "Ранг#";
		strings[1][57] = "Игрок";
		strings[1][58] = "Очки";
		strings[1][59] = "Изменить имя";
		strings[1][60] = "Введите Ваше Имя";
		strings[1][61] = "Мои другие игры";
		strings[1][62] = "ЕЩЕ ОДНА ПОПЫТКА\n(ПОДАРОК)";
	}
	
	/**
	 * There is no bounds check: a res_id outside 0..62, or a Settings.mui other than 0 or 1,
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public static String get(int res_id)
	{
		return strings[Settings.mui][res_id];
	}


}
