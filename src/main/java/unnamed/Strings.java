/*
 * Static tables of interface text: option labels, a confirmation prompt, info messages (one
 * wrapped in a colour tag) and button captions.
 */
package unnamed;

public final class Strings {
	
	public static String[] optionLabels = {
		"Лили",
		"Грифы",
		"Минск посмертно рукопись",
	};

	// Prompt messages
	public static String prompt = "Удалить запись?";
	
	// Moreinfo
	public static String[] infoMessages = {
		"<c 0xffffff>Перейти на сайт, и скачать другие переводы?</c>",
		"Более захватывающих игр",
		"Все в игре каналы",
		"http://forum.example",
	};

	// Button captions
	public static String[] buttonLabels = {
		"Подтверждение",
		"Выход",
		"Пропустить",
	};
}
